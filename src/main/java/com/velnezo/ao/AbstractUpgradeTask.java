/*
 * Base for Active Objects upgrade tasks that move rows of an older entity into the generic
 * plugin-setting table. convert loads every row of a given entity class and maps each one to a
 * PluginEntity with a caller-supplied function. savePluginSetting then stores that result as a
 * PluginSettingEntity row, taking TYPE, KEY and TAG from the entity and putting its JSON, written
 * by the shared ObjectMapper, in CONTENT. A row that fails to transform or save is logged and
 * skipped, so the remaining rows are still processed. The source rows are left in place.
 */
package com.velnezo.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.util.ConnectorUtil;

import java.util.Arrays;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.DBParam;
import net.java.ao.Entity;

@Slf4j
public abstract class AbstractUpgradeTask implements ActiveObjectsUpgradeTask {
    /**
     * Serializes converted entities into the JSON stored in the CONTENT column.
     */
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    protected <T extends Entity, K extends PluginEntity> void convert(Class<T> aClass,
            Function<T, K> transformFunction, ActiveObjects activeObjects) {
        T[] toTransform = activeObjects.find(aClass);
        if (toTransform == null || toTransform.length == 0) {
            log.info("Nothing to transform");
        } else {
            // Each row is handled independently. A transform exception leaves newEntity null, so
            // that row is logged and not saved.
            Arrays.asList(toTransform).forEach(s -> {
                K newEntity = null;
                try {
                    newEntity = transformFunction.apply(s);
                } catch (Exception e) {
                    log.error("Exception while transforming: " + s, e);
                }
                if (newEntity != null) {
                    savePluginSetting(newEntity, activeObjects);
                } else {
                    log.error(s + " has not been transformed, nothing to save");
                }
            });
        }
    }

    protected <M extends PluginEntity> void savePluginSetting(M newEntity, ActiveObjects activeObjects) {
        try {
            // TYPE is derived from the entity's runtime class through the repository's getType,
            // not from the declared type parameter.
            PluginSettingEntity pluginSetting = activeObjects.create(PluginSettingEntity.class,
                    new DBParam("TYPE", AbstractPluginSettingRepository.getType(newEntity.getClass())),
                    new DBParam("KEY", newEntity.getKey()), new DBParam("TAG", newEntity.getTag()),
                    new DBParam("CONTENT", objectMapper.writeValueAsString(newEntity)));

            log.info("Configuration: " + pluginSetting.getKey() + " has been added to the list of all configurations");
            pluginSetting.save();
        } catch (Exception e) {
            log.error("Can't convert configuration:", e);
        }
    }
}
