/*
 * Fetches a marketplace add-on's details over HTTP and turns the JSON into a PluginInfo that
 * carries a referral-tagged link and a logo URL. A logo bundled under images/ is preferred to the
 * marketplace one. Any failure in the fetch or the parse is logged, and null is returned instead
 * of an exception. A per-user map of closing times also hides the info for seven days after
 * closeForUser, until openForUser clears the entry. Subclasses supply the reference product and
 * the context path used in these URLs.
 */
package com.velnezo.service.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.model.PluginInfo;
import com.velnezo.util.HttpUtils;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.springframework.util.ConcurrentReferenceHashMap;

@Slf4j
public abstract class AbstractAtlassianPluginService {
    protected static final String MARKET_PLACE_URL = "https://marketplace.atlassian.com";
    private static final int SILENCE_PERIOD = 7;

    /**
     * The %s is replaced with the add-on key in getPluginInfo.
     */
    protected final String PLUGIN_URL = MARKET_PLACE_URL + "/rest/2/addons/%s";
    private final ApplicationProperties applicationProperties;
    private final ObjectMapper objectMapper = new ObjectMapper();

    //closeForUser() hides the plugin info for that user during SILENCE_PERIOD days, see isDisplayForUser()
    private Map<String, DateTime> userClosingDates = new ConcurrentReferenceHashMap<>();

    public AbstractAtlassianPluginService(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public PluginInfo getPluginInfo(String pluginKey) {
        PluginInfo result = null;
        try {
            // The key is inserted as given, with no encoding. A key that makes invalid URI syntax
            // throws here, is caught below, and yields null.
            URI uri = new URI(String.format(PLUGIN_URL, pluginKey));
            try (CloseableHttpClient client = createHttpClient(uri)) {
                HttpGet request = new HttpGet(uri);
                CloseableHttpResponse response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    String content = EntityUtils.toString(response.getEntity());
                    result = buildPluginInfo(pluginKey, content);
                } else {
                    // A non-200 status is turned into an exception so that the shared catch logs
                    // it and the method returns null.
                    throw new RuntimeException("Can't get plugin info: " + pluginKey);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, at info level. Callers must handle a null result for
            // network, status and parse failures alike.
            log.info(e.getMessage());
        }
        return result;
    }

    public void closeForUser(String userKey) {
        // Overwrites any earlier closing time, so the seven-day window restarts from now.
        userClosingDates.put(userKey, new DateTime());
    }

    public void openForUser(String userKey) {
        userClosingDates.remove(userKey);
    }

    public boolean isDisplayForUser(String userKey) {
        DateTime closingDate = userClosingDates.get(userKey);
        // The info shows when the user never closed it, or when the closing time plus seven days
        // is already past. For example, closed at day 0 means hidden until just after day 7.
        return closingDate == null || closingDate.plusDays(SILENCE_PERIOD).isBefore(new DateTime());
    }

    protected CloseableHttpClient createHttpClient(URI uri) {
        // Passes 10 to HttpUtils. Subclasses may override this to supply another client.
        return HttpUtils.createHttpClient(uri, 10);
    }

    /**
     * SneakyThrows lets Jackson's checked parse exception escape unchecked, so getPluginInfo's
     * catch handles it and returns null.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    private PluginInfo buildPluginInfo(String pluginKey, String content) {
        Map<String, Object> pluginInfo = objectMapper.readValue(content, Map.class);
        String name = (String) pluginInfo.get("name");
        // The relative alternate link is made absolute by prefixing the marketplace host. The
        // transformer is skipped when any level of the path is missing.
        String url = getNestedProperty(pluginInfo, Arrays.asList("_links", "alternate", "href"), (s -> MARKET_PLACE_URL + s));
        // Appends referral tracking parameters, using the subclass's reference product as the
        // campaign value.
        url = url + "&utm_source=product&utm_medium=referral&utm_campaign=" +
                getReferenceProduct() + "&utm_content=xsel";
        // No transformer is given, so the logo href is used exactly as found.
        String logoUrl = getNestedProperty(pluginInfo, Arrays.asList("_embedded", "logo", "_links", "image", "href"), null);
        String summary = (String) pluginInfo.get("summary");
        String innerLogoUrl = getInnerLogoUrl(pluginKey);
        // A bundled logo, when present, takes precedence over the marketplace logo.
        return new PluginInfo(pluginKey, name, summary, url, innerLogoUrl == null ? logoUrl : innerLogoUrl);
    }

    protected abstract String getReferenceProduct();

    /**
     * Looks for a classpath image named after the key and, if it exists, builds its served URL.
     * Otherwise it returns null.
     */
    private String getInnerLogoUrl(String pluginKey) {
        // For example, key a.b.c maps to the resource images/a_b_c.png.
        String logoImageName = pluginKey.replaceAll("\\.", "_") + ".png";
        URL url = getClass().getClassLoader().getResource("images/" + logoImageName);
        if (url != null) {
            // The URL is the absolute base URL, then the subclass context path, then the file
            // name.
            return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + getContextPath() + "/" + logoImageName;
        }
        return null;
    }

    protected abstract String getContextPath();

    /**
     * Walks a map one key per recursion. When the path is used up, the value reached is turned
     * into a string with toString and optionally transformed. A missing key, or a non-map part way
     * down, yields null. For example, path [_links, alternate, href] on
     * {_links:{alternate:{href:"/x"}}} gives "/x".
     */
    @SuppressWarnings("unchecked")
    private String getNestedProperty(Object object, List<String> paths, Function<String, String> valueTransformer) {
        if (CollectionUtils.isEmpty(paths)) {
            String result = object == null ? null : object.toString();
            if (valueTransformer == null || result == null) {
                return result;
            }
            return valueTransformer.apply(result);
        }
        if (object instanceof Map) {
            return getNestedProperty(((Map) object).get(paths.get(0)), paths.subList(1, paths.size()), valueTransformer);
        }
        return null;
    }
}
