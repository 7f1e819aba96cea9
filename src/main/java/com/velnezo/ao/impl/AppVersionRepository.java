/*
 * A Spring component that keeps AppVersion models in AppVersionEntity rows through the cached base
 * repository. It only supplies the ActiveObjects, cache and transaction services and the entity
 * class, so reads, writes and caching all come from the base class.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.AppVersionEntity;
import com.velnezo.model.AppVersion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppVersionRepository extends
        AbstractCachedPluginRepository<AppVersion, AppVersionEntity> {
    @Autowired
    public AppVersionRepository(@ComponentImport ActiveObjects activeObjects,
                                @ComponentImport CacheManager cacheManager,
                                @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, AppVersionEntity.class, transactionTemplate);
    }
}
