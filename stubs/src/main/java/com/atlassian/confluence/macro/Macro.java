// Stand-in for Confluence's Macro: the interface of a macro the host renders.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();

    /**
     * Only some values are here: Confluence's BodyType also has PLAIN_TEXT and RICH_TEXT, and its
     * OutputType also has INLINE.
     */
    enum BodyType {
        NONE
    }

    enum OutputType {
        BLOCK
    }
}
