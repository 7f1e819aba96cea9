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
        parserBuilder.postProcessorFactory(new PostProcessorFactory());
    }

    @Override
    public void extend(@NotNull HtmlRenderer.Builder htmlRendererBuilder, @NotNull String rendererType) {
        htmlRendererBuilder.nodeRendererFactory(new MermaidMacroRenderer.Factory());
    }

    static class PostProcessorFactory extends NodePostProcessorFactory {
        PostProcessorFactory() {
            super(false);
            addNodes(FencedCodeBlock.class);
        }

        @NotNull
        @Override
        public NodePostProcessor apply(@NotNull Document document) {
            return new NodePostProcessor() {
                @Override
                public void process(@NotNull NodeTracker state, @NotNull Node node) {
                    FencedCodeBlock block = (FencedCodeBlock) node;
                    if (block.getInfo().toString().equals("mermaid")) {
                        MermaidCodeMacro macro = new MermaidCodeMacro(block.getContentChars());
                        block.insertBefore(macro);
                        block.unlink();
                        state.nodeRemoved(block);
                        state.nodeAdded(macro);
                    }
                }
            };
        }
    }
}
