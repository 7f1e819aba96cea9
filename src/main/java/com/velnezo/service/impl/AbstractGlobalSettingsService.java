/*
 * Keeps global settings as the first record the repository returns and falls back to subclass
 * defaults when none is stored. Save reuses the stored record's id, so repeated saves update that
 * record instead of adding more. Delete removes that first record. Save and delete notify
 * operation listeners, and each call can first run the subclass admin check.
 */
package com.velnezo.service.impl;

import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.exception.DetailedException;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.service.GlobalSettingsService;
import com.velnezo.service.OperationListener;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public abstract class AbstractGlobalSettingsService<T extends AbstractGlobalSettings> implements GlobalSettingsService<T> {

    protected final PluginSettingRepository<T> repository;
    private final List<OperationListener> operationListeners;

    public AbstractGlobalSettingsService(PluginSettingRepository<T> repository, List<OperationListener> operationListeners) {
        this.repository = repository;
        this.operationListeners = operationListeners;
    }

    @Override
    public T get(boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        // orElse calls getDefaultSettings on every call, even when a record exists. The defaults
        // are returned but never persisted.
        return repository.getAll().stream().findFirst().orElse(getDefaultSettings());
    }

    @Override
    public T delete(boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        // Only the first stored record is removed, and listeners are not called when nothing was
        // stored.
        T settings = repository.getAll().stream().findFirst().orElse(null);
        if (settings == null) {
            log.info("Nothing to remove, global settings has not been saved yet");
            return null;
        }
        // Listeners receive the repository's delete result.
        T result = repository.delete(settings.getId());
        callOperationListeners(result, OperationListener.OperationType.DELETE);
        return result;
    }

    protected abstract String getUser();

    @Override
    public T save(T entity, boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        // Validation runs before the stored record is read, so invalid input never triggers a
        // repository lookup.
        validate(entity);
        T existingEntity = repository.getAll().stream().findFirst().orElse(null);
        // Starts as CREATE and becomes UPDATE only when a stored record exists, whatever id the
        // caller sent.
        OperationListener.OperationType operationType =  OperationListener.OperationType.CREATE;
        if (existingEntity != null) {
            operationType =  OperationListener.OperationType.UPDATE;
            // For example, with stored id 3 and incoming id null, the incoming entity gets id 3
            // and the save updates that record.
            merge(existingEntity, entity);
        }
        T result = repository.save(entity);
        callOperationListeners(result, operationType);
        return result;
    }

    /**
     * Subclasses may override this to copy more fields, but they must keep the id copy or a second
     * settings record could be inserted.
     */
    protected void merge(T existingEntity, T newEntity) {
        //do not allow to create a new record - may be changed by customization
        newEntity.setId(existingEntity.getId());
    }

    protected abstract void hasUserAdminPermissions();

    protected abstract T getDefaultSettings();

    /**
     * Fails only when both switches are on and the two key lists share a key. For example, allowed
     * [A,B] and ignored [B] with both switches on fails; with either switch off the overlap is
     * accepted.
     */
    protected void validate(T entity) {
        if (entity.isAppEnabledInEntitites() && entity.isAppDisabledInEntities() &&
                CollectionUtils.containsAny(entity.getAllowedKeys(), entity.getIgnoredKeys())) {
            throw new DetailedException("The same key can not be used in allowed and ignored keys",
                    "appEnabledInEntitites", "appDisabledInEntities");
        }
    }

    /**
     * Each listener is isolated: its exception is logged and the remaining listeners still run.
     */
    protected void callOperationListeners(T result, OperationListener.OperationType operationType) {
        if (CollectionUtils.isNotEmpty(operationListeners)) {
            operationListeners.forEach(listener -> {
                try {
                    listener.onOperationPerformed(result, operationType);
                } catch (Exception e) {
                    log.error("Error during operation {} listener call", listener.getClass(), e);
                }
            });
        }
    }
}
