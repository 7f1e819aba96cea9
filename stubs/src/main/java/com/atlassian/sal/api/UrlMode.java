// Stand-in for SAL's UrlMode: how a host URL is written.
package com.atlassian.sal.api;

/**
 * Only ABSOLUTE is here; SAL also has RELATIVE, CANONICAL and AUTO.
 */
public enum UrlMode {
    ABSOLUTE
}
