/*
 * Adds a read-through cache over the Active Objects repository. Each read that goes through the
 * cache builds a LoadKey from its lookup value, strategy and class. On a miss the cache calls
 * load, which picks the matching super query. Every overridden write calls super first and then
 * clears the whole cache, so no stale list outlives a change. updateCacheConfiguration can later
 * resize the cache or change its expiry.
 */
package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.ao.impl.CachedRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import net.java.ao.Entity;

@Slf4j
public abstract class AbstractCachedPluginRepository<K extends Entity & PersistenceEntity>
        extends AbstractPluginRepository<K>
        implements CachedRepository {

    protected CacheManager cacheManager;
    /**
     * Maps each LoadKey to an unmodifiable result list; the field is reassigned when the
     * configuration changes and a new cache is created.
     */
    protected Cache<LoadKey, List<?>> cache;
    protected CacheSettings cacheSettings;




    public AbstractCachedPluginRepository(final ActiveObjects activeObjects,
                                          final CacheManager cacheManager,
                                          final TransactionTemplate transactionTemplate) {
        super(activeObjects, transactionTemplate);
        this.cacheManager = cacheManager;
        // The cache is remote and replicated by invalidation, so in a cluster a change on one node
        // drops the matching entries on the others instead of copying values.
        this.cacheSettings = new CacheSettingsBuilder().remote()
                .replicateViaInvalidation()
                .maxEntries(DEFAULT_MAX_ENTRIES)
                .expireAfterAccess(DEFAULT_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES) // One day
                .build();
        // The cache is named after the runtime subclass, so each concrete repository gets its own
        // cache, with load as the loader for misses.
        this.cache = cacheManager.getCache(
                getClass().getName(),
                this::load,
                cacheSettings);

    }

    @Override
    public <T> T save(final T entity) {
        final T result = super.save(entity);
        invalidateCache();
        return result;
    }

    @Override
    public <T> T get(final int id, final Class<T> tClass) {
        // The id is stored in the key as text, so id 5 is cached under "5" and parsed back in
        // load; the first element of the result is returned, or null if the list is empty.
        return getData(String.valueOf(id), tClass, CacheStrategy.ID)
                .stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public <T> T delete(final int id, final Class<T> tClass) {
        final T result = super.delete(id, tClass);
        invalidateCache();
        return result;
    }

    @Override
    public <T> T deleteByKey(final String key, final Class<T> tClass) {
        final T result = super.deleteByKey(key, tClass);
        invalidateCache();
        return result;
    }

    @Override
    public <T> List<T> getAll(final Class<T> tClass) {
        // A null key with TYPE strategy identifies the "all entities of this class" entry.
        return getData(null, tClass, CacheStrategy.TYPE);
    }

    @Override
    public <T> int deleteAll(final Class<T> tClass) {
        final int count = super.deleteAll(tClass);
        invalidateCache();
        return count;
    }

    @Override
    public <T> T getByKey(final @NonNull String key, final Class<T> clazz) {
        return getData(key, clazz, CacheStrategy.KEY)
                .stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public <T> int deleteByTag(final @NonNull String tag, final Class<T> clazz) {
        final int count = super.deleteByTag(tag, clazz);
        invalidateCache();
        return count;
    }

    @Override
    public <T> List<T> getByTag(final @NonNull String tag, final Class<T> clazz) {
        return getData(tag, clazz, CacheStrategy.TAG);
    }

    @Override
    public void invalidateCache() {
        this.cache.removeAll();
    }


    @Nonnull
    protected <T> List<T> getData(final String key, final Class<T> clazz, final CacheStrategy cacheStrategy) {
        final LoadKey loadKey = new LoadKey(key, cacheStrategy, clazz);
        List<T> result = null;
        boolean exception = false;
        try {
            result = (List<T>) this.cache.get(loadKey);
        } catch (Exception e) {
            log.warn("Can't get data from cache, reload");
            exception = true;
        }
        // On a lookup failure or a null result the entry is removed and fetched again, which
        // forces load to run once more for this key.
        if (exception || (result == null)) {
            this.cache.remove(loadKey);
            result = (List<T>) this.cache.get(loadKey);
        }
        return Optional.ofNullable(result)
                .map(ArrayList::new)
                .orElse(new ArrayList<>());
    }


    /**
     * Cache loader: picks the super query for the key's strategy and wraps the result so the
     * cached list cannot be changed in place.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    protected <T> List<T> load(final @Nonnull LoadKey loadKey) {
        final String key = loadKey.getKey();
        final Class<T> clazz = loadKey.getClazz();
        final CacheStrategy cacheStrategy = loadKey.getCacheStrategy();
        List<T> result;
        switch (cacheStrategy) {
            case ID:
                result = loadById(Integer.parseInt(key), clazz);
                break;
            case KEY:
                result = loadByKey(key, clazz);
                break;
            case TAG:
                result = loadByTag(key, clazz);
                break;
            // TYPE has no case of its own and falls through to loading every entity of the class.
            default:
                result = loadAll(clazz);
        }
        return Collections.unmodifiableList(result);
    }

    protected <T> List<T> loadAll(final Class<T> clazz) {
        return super.getAll(clazz);
    }

    protected <T> List<T> loadByTag(final String tag, final Class<T> clazz) {
        return super.getByTag(tag, clazz);
    }

    protected <T> List<T> loadByKey(final String key, final Class<T> clazz) {
        // A missing entity gives an empty list rather than null, so the cached value and getData's
        // copy are never null.
        return Optional.ofNullable(super.getByKey(key, clazz))
                .map(t -> new ArrayList<>(Collections.singletonList(t)))
                .orElse(new ArrayList<>());
    }

    protected <T> List<T> loadById(final int id, final Class<T> clazz) {
        return Optional.ofNullable(super.get(id, clazz))
                .map(t -> new ArrayList<>(Collections.singletonList(t)))
                .orElse(new ArrayList<>());
    }


    /**
     * Logs the old and new settings, applies the new ones and then empties the cache in every
     * case.
     */
    @Override
    public void updateCacheConfiguration(int maxEntries, int expirationInMinutes) {
        log.info("Old cache size: {} ", this.cache.getKeys().size());
        log.info("Previous settings: max entries {}, expiration {}", this.cacheSettings.getMaxEntries(),
                this.cacheSettings.getExpireAfterAccess());
        log.info("New settings: max entries {}, expiration {}(min)", maxEntries, expirationInMinutes);
        final CacheSettings newCacheSettings = new CacheSettingsBuilder().remote()
                .maxEntries(maxEntries)
                .expireAfterAccess(expirationInMinutes, TimeUnit.MINUTES)
                .replicateViaInvalidation().build();
        // A managed cache is changed in place; otherwise a cache is requested again under the same
        // name with the new settings, swapped into the field, and the old one is emptied.
        if (this.cache instanceof ManagedCache) {
            ((ManagedCache) this.cache).updateExpireAfterAccess(expirationInMinutes, TimeUnit.MINUTES);
            ((ManagedCache) this.cache).updateMaxEntries(maxEntries);
        } else {
            final Cache<LoadKey, List<?>> newCache = this.cacheManager.getCache(
                    getClass().getName(),
                    this::load, newCacheSettings);
            final Cache<LoadKey, List<?>> oldCache = this.cache;
            this.cache = newCache;
            oldCache.removeAll();
            this.cacheSettings = newCacheSettings;
        }
        this.cache.removeAll();
        this.cacheSettings = newCacheSettings;
    }

    /**
     * Selects which query load runs; TYPE means all entities of the class.
     */
    public enum CacheStrategy implements Serializable {
        TAG,
        TYPE,
        ID,
        KEY
    }

    /**
     * Lombok equality over key, strategy and class makes two lookups with equal values share one
     * cache entry, with null keys compared safely. The key is Serializable, like its enum, so it
     * can be stored in the remote cache.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class LoadKey<T> implements Serializable {
        private String key;
        private CacheStrategy cacheStrategy;
        private Class<T> clazz;
    }
}
