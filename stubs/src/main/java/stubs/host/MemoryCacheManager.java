// Stand-in for Confluence's CacheManager: named in-memory caches filled by their loaders, no eviction.
package stubs.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.ManagedCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MemoryCacheManager implements CacheManager {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    // The same name again replaces the cache (new loader and settings); the old one is cleared
    @Override
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // The cache settings are ignored here, unlike Atlassian Cache, which applies them.
        MemoryCache<K, V> cache = new MemoryCache<>(loader);
        MemoryCache<?, ?> old = caches.put(name, cache);
        if (old != null) {
            old.removeAll();
        }
        return cache;
    }

    private static class MemoryCache<K, V> implements Cache<K, V>, ManagedCache {
        private final Map<K, V> entries = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        MemoryCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            V value = entries.get(key);
            if (value == null) {
                value = loader.load(key);
                entries.put(key, value);
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, value);
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }

        @Override
        public Collection<K> getKeys() {
            return new ArrayList<>(entries.keySet());
        }

        /**
         * Expiry and size limits are ignored, so entries stay until removed, unlike Atlassian
         * Cache, which applies them.
         */
        @Override
        public void updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        }

        @Override
        public void updateMaxEntries(int maxEntries) {
        }
    }
}
