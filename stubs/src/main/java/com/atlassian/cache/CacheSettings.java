// Stand-in for Atlassian Cache's CacheSettings: the values the plug-in logs.
package com.atlassian.cache;

public interface CacheSettings {

    Integer getMaxEntries();

    Long getExpireAfterAccess();
}
