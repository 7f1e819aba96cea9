/*
 * Defines a Spring component for storing PluginSettingEntity rows, with no methods of its own. All
 * behaviour comes from the generic base repository, which receives the three platform services
 * imported into the constructor.
 */
package at.alrelin.confluence.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.v2.ao.impl.AbstractCachedPluginRepository;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class GitLabRepository extends AbstractCachedPluginRepository<PluginSettingEntity> {
    @Inject
    public GitLabRepository(
            @ComponentImport ActiveObjects activeObjects,
            @ComponentImport CacheManager cacheManager,
            @ComponentImport TransactionTemplate transactionTemplate) {
        super(activeObjects, cacheManager, transactionTemplate);
    }
}
