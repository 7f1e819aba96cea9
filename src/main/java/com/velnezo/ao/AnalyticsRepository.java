/*
 * Plugin repository for analytics types that adds per-key cache updates and a way to save cached
 * data.
 */
package com.velnezo.ao;

import com.velnezo.model.AbstractAnalytics;

public interface AnalyticsRepository<T extends AbstractAnalytics> extends PluginRepository<T> {

    void updateCacheValue(String key, T value);

    void saveCachedData();
}
