// Stand-in for Atlassian Cache's ManagedCache: settings changed on a live cache.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public interface ManagedCache {

    void updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit);

    void updateMaxEntries(int maxEntries);
}
