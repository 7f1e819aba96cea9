// Stand-in for Atlassian's TemplateRenderer: renders a template with a model.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    void render(String template, Map<String, Object> model, Writer writer) throws IOException;
}
