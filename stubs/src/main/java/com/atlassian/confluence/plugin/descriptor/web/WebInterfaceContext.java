// Stand-in for Confluence's WebInterfaceContext: the context a web-item condition is asked in.
package com.atlassian.confluence.plugin.descriptor.web;

public interface WebInterfaceContext {
}
