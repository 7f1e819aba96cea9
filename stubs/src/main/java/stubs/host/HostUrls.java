// Stand-in for SAL's ApplicationProperties and LoginUriProvider and the WebResourceUrlProvider: the host's URLs.
package stubs.host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HostUrls implements ApplicationProperties, WebResourceUrlProvider, LoginUriProvider {

    private final String baseUrl;
    private final String version;

    public HostUrls(String baseUrl, String version) {
        this.baseUrl = baseUrl;
        this.version = version;
    }

    @Override
    public String getBaseUrl(com.atlassian.sal.api.UrlMode urlMode) {
        // The URL mode is ignored, so a relative mode still gives the full base URL, unlike SAL.
        return baseUrl;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getPlatformId() {
        return "conf";
    }

    @Override
    public String getBaseUrl(com.atlassian.webresource.api.UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public String getStaticResourcePrefix(com.atlassian.webresource.api.UrlMode urlMode) {
        return baseUrl + "/s";
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
