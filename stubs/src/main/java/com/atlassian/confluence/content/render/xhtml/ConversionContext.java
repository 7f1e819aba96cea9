// Stand-in for Confluence's ConversionContext: the page context a macro is rendered in.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {

    String getSpaceKey();
}
