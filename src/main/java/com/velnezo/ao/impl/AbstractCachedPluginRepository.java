/*
 * Wraps the database-backed repository in a cache of result lists, each keyed by the kind of
 * lookup plus its argument. A read builds a composite key such as "ID:5" or "TAG:blue" and asks
 * the cache for it. On a miss the cache calls load, which decodes the key and runs the matching
 * uncached parent query. Every write first runs the parent operation and then empties the whole
 * cache, because one changed row can sit under ID, KEY, TAG and TYPE entries at once.
 * updateCacheConfiguration can replace the cache and its settings at runtime.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.ao.entity.PluginEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import net.java.ao.Entity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@Slf4j
public abstract class AbstractCachedPluginRepository<T extends PluginEntity, K extends PersistenceEntity & Entity>
        extends AbstractPluginRepository<T, K>
        implements CachedRepository {

    protected CacheManager cacheManager;
    /**
     * Maps composite keys to unmodifiable result lists; it is not final because
     * updateCacheConfiguration replaces it.
     */
    protected Cache<String, List<T>> cache;
    /**
     * Settings of the cache in use, kept so updateCacheConfiguration can log the previous values.
     */
    protected CacheSettings cacheSettings;

    public AbstractCachedPluginRepository(
            ActiveObjects activeObjects,
            CacheManager cacheManager,
            Class<K> persistentClass,
            TransactionTemplate transactionTemplate) {

        super(activeObjects, persistentClass, transactionTemplate);
        this.cacheManager = cacheManager;

        // A cluster-wide (remote) cache that spreads changes by invalidation, bounded in size,
        // which drops entries not read for the default number of minutes.
        cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaInvalidation()
                .maxEntries(DEFAULT_MAX_ENTRIES)
                .expireAfterAccess(DEFAULT_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
                .build();

        // The name joins the concrete class and its entity type, so each such pair gets its own
        // named cache; misses are filled by load.
        cache = cacheManager.getCache(
                this.getClass().getName() + "." + entityType,
                compositeKey -> this.load(compositeKey),
                cacheSettings
        );
    }

    @Override
    public T save(T entity) {
        // The cache is cleared only after the write returns; if the parent throws, the cached
        // entries stay as they were.
        T result = super.save(entity);
        invalidateCache();
        return result;
    }

    @Override
    public T get(int id) {
        // Looks up "ID:<id>"; an absent row is cached as an empty list, so findFirst yields null.
        return getData(String.valueOf(id), CacheStrategy.ID).stream().findFirst().orElse(null);
    }

    @Override
    public T delete(int id) {
        T result = super.delete(id);
        invalidateCache();
        return result;
    }

    @Override
    public T deleteByKey(String key) {
        T result = super.deleteByKey(key);
        invalidateCache();
        return result;
    }

    @Override
    public List<T> getAll() {
        // A null argument gives the composite key "TYPE:null"; load ignores the text after the
        // colon for TYPE.
        return getData(null, CacheStrategy.TYPE);
    }

    @Override
    public int deleteAll() {
        int count = super.deleteAll();
        invalidateCache();
        return count;
    }

    @Override
    public T getByKey(@NonNull String key) {
        return getData(key, CacheStrategy.KEY).stream().findFirst().orElse(null);
    }

    @Override
    public List<T> deleteByTag(@NonNull String tag) {
        List<T> result = super.deleteByTag(tag);
        invalidateCache();
        return result;
    }

    @Override
    public List<T> getByTag(@NonNull String tag) {
        return getData(tag, CacheStrategy.TAG);
    }

    @Override
    public void invalidateCache() {
        // Drops every entry for every strategy, not just the entries that touch the changed row.
        cache.removeAll();
    }

    @Nonnull
    protected List<T> getData(String key, CacheStrategy cacheStrategy) {
        String compositeKey = cacheStrategy.createCompositeKey(key);
        List<T> result = null;
        boolean exception = false;
        try {
            // A thrown read is logged and retried once below; an exception from the retry reaches
            // the caller.
            result = cache.get(compositeKey);
        } catch (Exception e) {
            log.warn("Can't get data from cache, reload");
            exception = true;
        }
        // on a failed or empty read, drop the entry and load it again
        if (exception || result == null) {
            cache.remove(compositeKey);
            result = cache.get(compositeKey);
        }
        // Copies the cached unmodifiable list into a new ArrayList, so callers may change the
        // result without touching the cache and never receive null.
        return Optional.ofNullable(result).map(ArrayList::new).orElse(new ArrayList<>());
    }

    @Nonnull
    protected List<T> load(@Nonnull String compositeKey) {
        // Splits at the first colon, e.g. "KEY:a:b" gives KEY and "a:b", so keys that contain
        // colons survive intact.
        Pair<CacheStrategy, String> pair = CacheStrategy.fromCompositeKey(compositeKey);
        List<T> result;
        switch (pair.getKey()) {
            case ID:
                // For ID the text after the colon must be an integer, as get writes it; otherwise
                // parseInt throws.
                result = loadById(Integer.parseInt(pair.getRight()));
                break;
            case KEY:
                result = loadByKey(pair.getRight());
                break;
            case TAG:
                result = loadByTag(pair.getRight());
                break;
            case TYPE:
            default:
                result = loadAll();
                break;
        }

        // Wrapped as unmodifiable so the stored list can't be changed through any reference to it.
        return Collections.unmodifiableList(result);
    }

    /**
     * These loaders call the parent's uncached queries directly, so filling a miss never goes back
     * through the cache.
     */
    protected List<T> loadAll() {
        return super.getAll();
    }

    protected List<T> loadByTag(String tag) {
        return super.getByTag(tag);
    }

    protected List<T> loadByKey(String key) {
        // A single hit becomes a one-element list and a miss becomes an empty list, matching the
        // list-valued cache.
        return Optional.ofNullable(super.getByKey(key))
                .map(t -> new ArrayList<>(Collections.singletonList(t)))
                .orElse(new ArrayList<>());
    }

    protected List<T> loadById(int id) {
        return Optional.ofNullable(super.get(id))
                .map(t -> new ArrayList<>(Collections.singletonList(t)))
                .orElse(new ArrayList<>());
    }

    @Override
    public void updateCacheConfiguration(int maxEntries, int expirationInMinutes) {
        log.info("Old cache size: {} ", cache.getKeys().size());
        log.info("Previous settings: max entries {}, expiration {}", cacheSettings.getMaxEntries(), cacheSettings.getExpireAfterAccess());
        log.info("New settings: max entries {}, expiration {}(min)", maxEntries, expirationInMinutes);

        // The same kind of cache as the constructor builds, with the caller's entry bound and idle
        // time.
        CacheSettings newCacheSettings = new CacheSettingsBuilder()
                .remote()
                .maxEntries(maxEntries)
                .expireAfterAccess(expirationInMinutes, TimeUnit.MINUTES)
                .replicateViaInvalidation()
                .build();

        // Requested under the same name as the current cache.
        Cache<String, List<T>> newCache = cacheManager.getCache(
                this.getClass().getName() + "." + entityType,
                compositeKey -> this.load(compositeKey),
                newCacheSettings
        );
        // The field points at the new cache before the old one is cleared, and the settings field
        // is updated last.
        Cache<String, List<T>> oldCache = cache;
        cache = newCache;
        oldCache.removeAll();
        cacheSettings = newCacheSettings;
    }

    public enum CacheStrategy {
        TAG,
        TYPE,
        ID,
        KEY;

        /**
         * Returns null for a blank key or one without a colon; valueOf throws if the prefix is not
         * a constant name.
         */
        public static Pair<CacheStrategy, String> fromCompositeKey(String compositeKey) {
            if (StringUtils.isBlank(compositeKey) || !compositeKey.contains(":")) {
                return null;
            }
            int idx = compositeKey.indexOf(':');
            CacheStrategy cacheStrategy = CacheStrategy.valueOf(compositeKey.substring(0, idx));
            String key = compositeKey.substring(idx + 1);
            return ImmutablePair.of(cacheStrategy, key);
        }

        public String createCompositeKey(String key) {
            // Uses the constant name as the prefix, e.g. TAG with "blue" gives "TAG:blue"; a null
            // key becomes "TAG:null".
            return this.toString() + ":" + key;
        }
    }

}
