/*
 * Binds the cached repository to PluginSettingEntity rows, so a subclass names only the stored
 * value type T and inherits cached reads and cache-clearing writes.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractCachedPluginSettingRepository<T extends PluginEntity>
        extends AbstractCachedPluginRepository<T, PluginSettingEntity>
        implements PluginSettingRepository<T>, CachedRepository {

    public AbstractCachedPluginSettingRepository(
            ActiveObjects activeObjects,
            CacheManager cacheManager,
            TransactionTemplate transactionTemplate) {

        // Passes PluginSettingEntity as the row class for every query and insert in the parents.
        super(activeObjects, cacheManager, PluginSettingEntity.class, transactionTemplate);
    }

}
