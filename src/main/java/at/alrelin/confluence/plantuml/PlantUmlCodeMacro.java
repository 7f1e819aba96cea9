/*
 * Declares a flexmark fenced code block node type that adds no behaviour of its own and only hands
 * its character sequence to the parent constructor.
 */
package at.alrelin.confluence.plantuml;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.util.sequence.BasedSequence;

public class PlantUmlCodeMacro extends FencedCodeBlock {

    public PlantUmlCodeMacro(BasedSequence chars) {
        super(chars);
    }

}
