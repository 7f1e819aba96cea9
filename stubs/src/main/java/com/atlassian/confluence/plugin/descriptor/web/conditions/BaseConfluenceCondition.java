// Stand-in for Confluence's BaseConfluenceCondition: the base of web-item conditions.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

public abstract class BaseConfluenceCondition {

    public boolean shouldDisplay(Map<String, Object> context) {
        // Ignores the map, unlike Confluence, which builds the context from it.
        return shouldDisplay(new WebInterfaceContext() {
        });
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
