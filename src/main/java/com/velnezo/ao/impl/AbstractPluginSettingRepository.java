/*
 * Binds the uncached repository to PluginSettingEntity rows, so a subclass supplies only the
 * stored value type T and every read goes straight to the database.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractPluginSettingRepository <T extends PluginEntity>
        extends AbstractPluginRepository<T, PluginSettingEntity>
        implements PluginSettingRepository<T> {

    public AbstractPluginSettingRepository(
            ActiveObjects activeObjects,
            TransactionTemplate transactionTemplate) {

        // PluginSettingEntity becomes the row class for all queries and inserts.
        super(activeObjects, PluginSettingEntity.class, transactionTemplate);
    }

}
