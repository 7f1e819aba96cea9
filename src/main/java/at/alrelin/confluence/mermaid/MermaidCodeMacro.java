/*
 * Gives mermaid fenced code blocks their own node class, so a renderer can bind a handler to them.
 */
package at.alrelin.confluence.mermaid;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.util.sequence.BasedSequence;

public class MermaidCodeMacro extends FencedCodeBlock {
    public MermaidCodeMacro(BasedSequence chars) {
        super(chars);
    }
}
