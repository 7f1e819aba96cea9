// Stand-in for Atlassian Cache's CacheLoader: computes the value of a missing key.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
