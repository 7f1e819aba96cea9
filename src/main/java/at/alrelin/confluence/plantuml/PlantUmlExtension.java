/*
 * A flexmark extension for PlantUML code. It reuses MermaidMacroExtension's post-processor factory
 * to swap each fenced block with info "plantuml" for a PlantUmlCodeMacro node. A renderer writes
 * each such node as the image markup from AsciiUtil.getPlantUmlImage. If rendering throws, the
 * renderer logs the error and writes the diagram source as escaped text between ```plantuml
 * markers instead.
 */
package at.alrelin.confluence.plantuml;

import at.alrelin.confluence.mermaid.MermaidMacroExtension;
import at.alrelin.confluence.utils.AsciiUtil;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataHolder;

import java.util.Collections;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Turns ```plantuml blocks into {@link PlantUmlCodeMacro} nodes, rendered as inline SVG
 */
public class PlantUmlExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    public static PlantUmlExtension create() {
        return new PlantUmlExtension();
    }

    @Override
    public void parserOptions(MutableDataHolder options) {
    }

    @Override
    public void rendererOptions(@NotNull MutableDataHolder options) {
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // This anonymous subclass gives the factory a class of its own, apart from the mermaid
        // factory.
        parserBuilder.postProcessorFactory(new MermaidMacroExtension.PostProcessorFactory("plantuml", PlantUmlCodeMacro::new) {
        });
    }

    @Override
    public void extend(@NotNull HtmlRenderer.Builder htmlRendererBuilder, @NotNull String rendererType) {
        // A new Renderer is made for each renderer built; it keeps no state of its own.
        htmlRendererBuilder.nodeRendererFactory(options -> new Renderer());
    }

    /**
     * Extends AsciiUtil to draw the diagram with its PlantUML SVG rendering
     */
    @Slf4j
    static class Renderer extends AsciiUtil implements NodeRenderer {

        @Override
        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            return Collections.singleton(new NodeRenderingHandler<>(PlantUmlCodeMacro.class, this::render));
        }

        private void render(PlantUmlCodeMacro node, NodeRendererContext context, HtmlWriter html) {
            String source = node.getChars().toString();
            try {
                // Source without "@start" is wrapped, so "A -> B" is passed as "@startuml\nA ->
                // B\n@enduml\n". Any "@start" in the text, for example @startmindmap, leaves it
                // unchanged. The result is written raw, unescaped.
                html.raw(getPlantUmlImage(source.contains("@start") ? source : "@startuml\n" + source + "\n@enduml\n"));
            } catch (Exception e) {
                // we encountered an exception, we render the "raw" code.
                log.error(e.getMessage(), e);
                // Any Exception falls through to here. html.text escapes the source, so it shows
                // as text instead of markup.
                html.raw("```plantuml");
                html.text(node.getChars());
                html.raw("```");
            }
        }
    }
}
