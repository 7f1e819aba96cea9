/*
 * A contract for repositories that cache entities, with default limits of 500 entries expiring
 * after 24*60 = 1440 minutes.
 */
package com.velnezo.ao.impl;

public interface CachedRepository {
    int DEFAULT_MAX_ENTRIES = 500;
    int DEFAULT_EXPIRATION_IN_MINUTES = 24*60;  //one day

    void updateCacheConfiguration(int maxEntries, int expirationInMinutes);

    void invalidateCache();
}
