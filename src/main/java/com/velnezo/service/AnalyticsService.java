/*
 * Declares sending and deleting analytics, and listing stored records as string-keyed maps.
 */
package com.velnezo.service;

import com.velnezo.model.AbstractAnalytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsService<T extends AbstractAnalytics, E> {

    void send();

    void delete();

    List<Map<String, Object>> getAll();
}
