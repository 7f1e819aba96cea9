/*
 * Base for analytics repositories that hold records in the cache before writing them to the
 * mwf_plugin_analytics table. updateCacheValue parks a model under a composite key, saveCachedData
 * later persists every distinct cached model, and getAll merges cached models with stored rows.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.AnalyticsRepository;
import com.velnezo.ao.entity.AnalyticsEntity;
import com.velnezo.model.AbstractAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractAnalyticsRepository<T extends AbstractAnalytics> extends
        AbstractCachedPluginRepository<T, AnalyticsEntity> implements AnalyticsRepository<T> {

    public AbstractAnalyticsRepository(ActiveObjects activeObjects,
                                       CacheManager cacheManager,
                                       TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, AnalyticsEntity.class, transactionTemplate);
    }

    @Override
    public void updateCacheValue(String compositeKey, T analyticsModel) {
        // Replaces any list cached under this key with a one-element list, so only the latest
        // model per key is kept.
        cache.put(compositeKey, Collections.singletonList(analyticsModel));
    }

    @Override
    public void saveCachedData() {
        try {
            Collection<String> keys = cache.getKeys();
            // Null lookups are skipped, and collecting into a Set means models equal to each other
            // are saved only once.
            Set<T> data = keys.stream().map(cache::get).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
            data.forEach(item -> {
                // Catching per item keeps one failed save from stopping the rest.
                try {
                    save(item);
                } catch (Exception e) {
                    log.warn("Analytics record has not been flushed", e);
                }
            });
        } catch (Exception e) {
            log.warn("Analytics cache has not been flushed", e);
        }
    }

    @Override
    public List<T> getAll() {
        Collection<String> keys = cache.getKeys();
        Set<T> data = keys.stream().map(cache::get).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new));
        // Cached models come first in insertion order; stored rows equal to a cached model are not
        // added twice.
        data.addAll(loadAll());
        return new ArrayList<>(data);
    }
}
