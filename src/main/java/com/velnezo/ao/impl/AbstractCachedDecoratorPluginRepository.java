/*
 * Caching decorator around another plugin repository: id, key, tag and full-list reads go through
 * a remote cache whose loader queries the delegate, while every write goes to the delegate and
 * then clears the whole cache. Counts and paged queries skip the cache. Each entry is a list
 * stored under a composite of a lookup strategy and a raw key, and readers get a fresh mutable
 * copy. The cache can be rebuilt with new size and expiry limits at runtime.
 */
package com.velnezo.ao.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public abstract class AbstractCachedDecoratorPluginRepository<T extends PluginEntity>
        implements PluginRepository<T>, CachedRepository {
    protected CacheManager cacheManager;
    protected Cache<String, List<T>> cache;
    protected final PluginRepository<T> delegate;
    protected CacheSettings cacheSettings;

    public AbstractCachedDecoratorPluginRepository(PluginSettingRepository<T> repository, CacheManager cacheManager) {
        this.delegate = repository;
        this.cacheManager = cacheManager;
        // Default settings: remote cache replicated by invalidation, a bounded entry count and
        // expiry after last access; updateCacheConfiguration later replaces these.
        this.cacheSettings = new CacheSettingsBuilder().remote().replicateViaInvalidation().maxEntries(DEFAULT_MAX_ENTRIES).expireAfterAccess(DEFAULT_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES).build();
        // The cache name joins the concrete class name and entity type, so each subclass and
        // entity pair gets its own cache; misses are filled by load.
        this.cache = cacheManager.getCache(getClass().getName() + "." + delegate.getEntityType(), this::load, cacheSettings);
    }

    @Override
    public String getEntityType() {
        return delegate.getEntityType();
    }

    @Override
    public T save(T entity) {
        T result = delegate.save(entity);
        // Invalidation after the delegate call drops every cached query, since any write could
        // change tag, key or full-list results.
        invalidateCache();
        return result;
    }

    @Override
    public T get(int id) {
        return getData(String.valueOf(id), AbstractCachedPluginRepository.CacheStrategy.ID).stream().findFirst().orElse(null);
    }

    @Override
    public T delete(int id) {
        T result = delegate.delete(id);
        invalidateCache();
        return result;
    }

    @Override
    public T deleteByKey(String key) {
        T result = delegate.deleteByKey(key);
        invalidateCache();
        return result;
    }

    @Override
    public int count() {
        return delegate.count();
    }

    @Override
    public int count(String tagPattern) {
        return delegate.count(tagPattern);
    }

    @Override
    public List<T> getAll() {
        // The TYPE strategy with a null key ends in load's default branch, which loads every row.
        return getData(null, AbstractCachedPluginRepository.CacheStrategy.TYPE);
    }

    @Override
    public int deleteAll() {
        int count = delegate.deleteAll();
        invalidateCache();
        return count;
    }

    @Override
    public T getByKey(@NonNull String key) {
        return getData(key, AbstractCachedPluginRepository.CacheStrategy.KEY).stream().findFirst().orElse(null);
    }

    @Override
    public List<T> deleteByTag(@NonNull String tag) {
        List<T> result = delegate.deleteByTag(tag);
        invalidateCache();
        return result;
    }

    @Override
    public List<T> getByTag(@NonNull String tag) {
        return getData(tag, AbstractCachedPluginRepository.CacheStrategy.TAG);
    }

    @Override
    public List<T> getByTag(String tag, int limit, int offset) {
        // Paged queries go straight to the delegate and are never cached.
        return delegate.getByTag(tag, limit, offset);
    }

    @Override
    public List<T> getAll(int limit, int offset) {
        return delegate.getAll(limit, offset);
    }

    @Override
    public List<T> getByTagLike(String tagPattern, int limit, int offset) {
        return delegate.getByTagLike(tagPattern, limit, offset);
    }

    @Override
    public void invalidateCache() {
        cache.removeAll();
    }

    @Nonnull
    protected List<T> getData(String key, AbstractCachedPluginRepository.CacheStrategy cacheStrategy) {
        String compositeKey = cacheStrategy.createCompositeKey(key);
        List<T> result = null;
        boolean exception = false;
        try {
            result = cache.get(compositeKey);
        } catch (Exception e) {
            log.warn("Can't get data from cache, reload");
            exception = true;
        }
        // On a failed or null read the entry is removed and read again so the loader runs afresh;
        // if that second read throws, the exception reaches the caller.
        if (exception || result == null) {
            cache.remove(compositeKey);
            result = cache.get(compositeKey);
        }

        // Returns a mutable copy so callers never change the cached unmodifiable list; an empty
        // list stands in for a still-null result.
        return Optional.ofNullable(result).map(ArrayList::new).orElse(new ArrayList<>());
    }

    @Nonnull
    protected List<T> load(@Nonnull String compositeKey) {
        Pair<AbstractCachedPluginRepository.CacheStrategy, String> pair = AbstractCachedPluginRepository.CacheStrategy.fromCompositeKey(compositeKey);
        List<T> result;
        switch (pair.getKey()) {
            case ID:
                // An ID key must parse as an int: for example "42" loads id 42, while a
                // non-numeric key throws NumberFormatException.
                result = loadById(Integer.parseInt(pair.getRight()));
                break;
            case KEY:
                result = loadByKey(pair.getRight());
                break;
            case TAG:
                result = loadByTag(pair.getRight());
                break;
            // TYPE and any other strategy load the full list from the delegate.
            default:
                result = loadAll();
        }

        // The list is wrapped unmodifiable before it enters the cache.
        return Collections.unmodifiableList(result);
    }

    @Override
    public void updateCacheConfiguration(int maxEntries, int expirationInMinutes) {
        log.info("Old cache size: {} ", cache.getKeys().size());

        log.info("Previous settings: max entries {}, expiration {}", cacheSettings.getMaxEntries(), cacheSettings.getExpireAfterAccess());
        log.info("New settings: max entries {}, expiration {}(min)", maxEntries, expirationInMinutes);
        CacheSettings newCacheSettings = new CacheSettingsBuilder().remote()
                .maxEntries(maxEntries)
                .expireAfterAccess(expirationInMinutes, TimeUnit.MINUTES)
                .replicateViaInvalidation()
                .build();
        // Same cache name as in the constructor, now with the new settings.
        Cache<String, List<T>> newCache = cacheManager.getCache(getClass().getName() + "." + delegate.getEntityType(), this::load, newCacheSettings);
        Cache<String, List<T>> oldCache = this.cache;
        // The field is switched before the old cache is cleared, so readers arriving in between
        // use the new cache.
        this.cache = newCache;
        oldCache.removeAll();
        this.cacheSettings = newCacheSettings;
    }

    protected List<T> loadAll() {
        return delegate.getAll();
    }

    protected List<T> loadByTag(String tag) {
        return delegate.getByTag(tag);
    }

    protected List<T> loadByKey(String key) {
        // A missing key yields an empty list rather than null, which getData then returns as an
        // empty result.
        return Optional.ofNullable(delegate.getByKey(key)).map(t -> new ArrayList<>(Collections.singletonList(t))).orElse(new ArrayList<>());
    }

    protected List<T> loadById(int id) {
        return Optional.ofNullable(delegate.get(id)).map(t -> new ArrayList<>(Collections.singletonList(t))).orElse(new ArrayList<>());
    }
}
