// Stand-in for Atlassian's TemplateRenderer: Apache Velocity with templates from the classpath.
package stubs.host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, StandardCharsets.UTF_8.name());
        engine.init();
    }

    @Override
    public void render(String template, Map<String, Object> model, Writer writer) {
        // Only the given model reaches the template, without the context objects Atlassian's
        // renderer adds.
        engine.getTemplate(template, StandardCharsets.UTF_8.name()).merge(new VelocityContext(model), writer);
    }
}
