// Stand-in for Atlassian Cache's CacheSettingsBuilder: keeps max entries and expiry (in milliseconds).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Integer maxEntries;
    private Long expireAfterAccess;

    /**
     * Records nothing here, unlike Atlassian Cache, which marks the cache remote.
     */
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettings build() {
        Integer max = maxEntries;
        Long expire = expireAfterAccess;
        return new CacheSettings() {
            @Override
            public Integer getMaxEntries() {
                return max;
            }

            @Override
            public Long getExpireAfterAccess() {
                return expire;
            }
        };
    }
}
