/*
 * A flexmark extension for mermaid code. At parse time a post-processor replaces each fenced code
 * block whose info string is exactly "mermaid" with a MermaidCodeMacro node built from the block's
 * content. At render time MermaidMacroRenderer's factory renders those nodes. The nested
 * PostProcessorFactory is generic over the info string and the node to create, and
 * PlantUmlExtension reuses it for plantuml blocks. The parser and renderer have to be built with
 * this extension so the nodes the parser creates get their renderer.
 */
package at.alrelin.confluence.mermaid;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.parser.block.NodePostProcessor;
import com.vladsch.flexmark.parser.block.NodePostProcessorFactory;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.ast.NodeTracker;
import com.vladsch.flexmark.util.data.DataKey;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Turns ```mermaid blocks into {@link MermaidCodeMacro} nodes, rendered by {@link MermaidMacroRenderer}
 */
public class MermaidMacroExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {
    public static final DataKey<String> CONFLUENCE_MERMAID_MACRO = new DataKey<>("CONFLUENCE_MERMAID_MACRO", "mermaid");

    public static MermaidMacroExtension create() {
        return new MermaidMacroExtension();
    }

    @Override
    public void parserOptions(MutableDataHolder options) {
    }

    @Override
    public void rendererOptions(@NotNull MutableDataHolder options) {
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        // The trailing {} makes an anonymous subclass, so this factory's class is not the same as
        // the one PlantUmlExtension registers.
        parserBuilder.postProcessorFactory(new PostProcessorFactory("mermaid", MermaidCodeMacro::new) {
        });
    }

    @Override
    public void extend(@NotNull HtmlRenderer.Builder htmlRendererBuilder, @NotNull String rendererType) {
        htmlRendererBuilder.nodeRendererFactory(new MermaidMacroRenderer.Factory());
    }

    /**
     * Replaces the fenced code blocks with the given info by the node the factory makes of their content;
     * flexmark keeps one factory per class, so each extension hands in a subclass of its own
     */
    public abstract static class PostProcessorFactory extends NodePostProcessorFactory {
        private final String info;
        private final Function<BasedSequence, Node> nodeFactory;

        public PostProcessorFactory(String info, Function<BasedSequence, Node> nodeFactory) {
            super(false);
            this.info = info;
            this.nodeFactory = nodeFactory;
            // Only fenced code blocks are handed to process, so the cast below cannot fail.
            addNodes(FencedCodeBlock.class);
        }

        @NotNull
        @Override
        public NodePostProcessor apply(@NotNull Document document) {
            return new NodePostProcessor() {
                @Override
                public void process(@NotNull NodeTracker state, @NotNull Node node) {
                    FencedCodeBlock block = (FencedCodeBlock) node;
                    // The whole info string must equal the configured one, case included. A block
                    // opened with ```Mermaid is left as plain code.
                    if (block.getInfo().toString().equals(info)) {
                        // The content does not include the fence lines, so the macro receives only
                        // the diagram text.
                        Node macro = nodeFactory.apply(block.getContentChars());
                        // The macro is inserted before the block is unlinked, so it takes the
                        // block's exact place among its siblings.
                        block.insertBefore(macro);
                        block.unlink();
                        // Both changes are reported so the tracker's view of the tree matches the
                        // edited document.
                        state.nodeRemoved(block);
                        state.nodeAdded(macro);
                    }
                }
            };
        }
    }
}
