/*
 * Setting-repository variant of the cached decorator: it adds no behaviour, only passes the
 * delegate and cache manager up and declares the PluginSettingRepository contract.
 */
package com.velnezo.ao.impl;

import com.atlassian.cache.CacheManager;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractCachedDecoratorPluginSettingRepository<T extends PluginEntity>
         extends AbstractCachedDecoratorPluginRepository<T> implements PluginSettingRepository<T>, CachedRepository {

    public AbstractCachedDecoratorPluginSettingRepository(PluginSettingRepository<T> repository, CacheManager cacheManager) {
        super(repository, cacheManager);
    }
}
