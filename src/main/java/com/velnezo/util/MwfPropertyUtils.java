/*
 * Loads an optional properties resource once, at class initialization, into a singleton whose
 * getProperty reads from it. The dev-mode flag is read from the Spring Environment passed in
 * instead. The three public constants are keys for getProperty.
 */
package com.velnezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

/**
 * Framework settings, read from the resource /velnezo-framework.properties when a plug-in ships one
 */
@Slf4j
public class MwfPropertyUtils {
    public static final String STATISTICS_URL = "velnezo.statistics.url";
    public static final String STATISTICS_SECRET = "velnezo.statistics.secret";
    public static final String STATISTICS_CRON_EXPRESSION = "velnezo.statistics.cron.expression";

    private static final String PROPERTIES_RESOURCE = "/velnezo-framework.properties";
    /**
     * Built during class initialization, so the resource is read once; when the resource is
     * missing, properties stay empty and getProperty returns null.
     */
    private static final MwfPropertyUtils INSTANCE = new MwfPropertyUtils();

    private final Properties properties = new Properties();

    private MwfPropertyUtils() {
        try (InputStream in = MwfPropertyUtils.class.getResourceAsStream(PROPERTIES_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure is only logged, so the instance keeps whatever entries were loaded
            // before the error.
            log.error("Can't read " + PROPERTIES_RESOURCE, e);
        }
    }

    public static MwfPropertyUtils getInstance() {
        return INSTANCE;
    }

    public boolean isDevMode(Environment environment) {
        return environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
