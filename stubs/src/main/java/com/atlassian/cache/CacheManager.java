// Stand-in for Atlassian Cache's CacheManager: named caches backed by a loader.
package com.atlassian.cache;

public interface CacheManager {

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
