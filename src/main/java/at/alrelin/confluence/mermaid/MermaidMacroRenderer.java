/*
 * Turns MermaidCodeMacro nodes into HTML pre elements with the class mermaid. Factory builds a
 * renderer for each options set, taking the macro name from the options or from the option key's
 * default. getNodeRenderingHandlers binds render to the node class. render builds the whole markup
 * in a builder and writes it with one raw call. If that write throws, it writes the code as an
 * escaped fenced text block instead.
 */
package at.alrelin.confluence.mermaid;

import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.sequence.Escaping;
import com.vladsch.flexmark.util.sequence.builder.StringSequenceBuilder;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class MermaidMacroRenderer implements NodeRenderer {
    private final String macroName;

    public MermaidMacroRenderer(String macroName) {
        this.macroName = macroName;
    }

    @Nullable
    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
        HashSet<NodeRenderingHandler<?>> set = new HashSet<>();
        // The handler is keyed by node class, so only MermaidCodeMacro nodes reach render.
        set.add(new NodeRenderingHandler<>(MermaidCodeMacro.class, this::render));
        return set;
    }

    private void render(MermaidCodeMacro node, NodeRendererContext context, HtmlWriter html) {

        StringSequenceBuilder stringSequenceBuilder = StringSequenceBuilder.emptyBuilder();
        stringSequenceBuilder.append("<pre class=\"mermaid\">\n");
        // Escaping the node's characters makes < and & in the diagram text appear as literal text
        // inside the pre, not as tags.
        stringSequenceBuilder.append(Escaping.escapeHtml(node.getChars(), false));
        stringSequenceBuilder.append("</pre>\n");

        try {
            html.raw(stringSequenceBuilder.toString());
        } catch (Exception e) {
            // we encountered an exception, we render the "raw" code.
            log.error(e.getMessage(), e);
            // The fence markers are written raw, while html.text escapes the code between them.
            html.raw("```mermaid");
            html.text(node.getChars());
            html.raw("```");
        }
    }

    public static class Factory implements NodeRendererFactory {
        @NotNull
        @Override
        public NodeRenderer apply(@NotNull DataHolder options) {
            // Reading the raw option map yields null when the key is missing, so the default is
            // applied explicitly below.
            String macroName = (String) options.getAll().get(MermaidMacroExtension.CONFLUENCE_MERMAID_MACRO);
            if (macroName == null) {
                macroName = MermaidMacroExtension.CONFLUENCE_MERMAID_MACRO.getDefaultValue();
            }
            return new MermaidMacroRenderer(macroName);
        }
    }
}
