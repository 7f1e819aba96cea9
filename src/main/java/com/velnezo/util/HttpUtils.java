package com.velnezo.util;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpUtils {

    private static final int DEFAULT_TIMEOUT = 30;

    public static CloseableHttpClient createHttpClient(URI uri) {
        return createHttpClient(uri, DEFAULT_TIMEOUT);
    }

    /**
     * Client with connect, connection request and socket timeouts, using the system properties (proxy, TLS)
     *
     * @param uri            target of the requests (the proxy is chosen per request by the system properties)
     * @param timeoutSeconds timeout in seconds
     */
    public static CloseableHttpClient createHttpClient(URI uri, int timeoutSeconds) {
        int timeout = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        return HttpClients.custom()
                .useSystemProperties()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
