// Stand-in for the web resource manager's UrlMode: how a resource URL is written.
package com.atlassian.webresource.api;

/**
 * Only ABSOLUTE is here; the web resource manager also has RELATIVE and AUTO.
 */
public enum UrlMode {
    ABSOLUTE
}
