// Stand-in for the web resource manager's WebResourceUrlProvider: where the host serves pages and static resources.
package com.atlassian.webresource.api;

public interface WebResourceUrlProvider {

    String getBaseUrl(UrlMode urlMode);

    String getStaticResourcePrefix(UrlMode urlMode);
}
