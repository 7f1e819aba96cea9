/*
 * Base service for plugin entities that validates input, runs optional permission checks, persists
 * through the repository, then notifies operation listeners. In save the order is: validate,
 * classify as create or update, check write permission on the stored and incoming entities, save,
 * notify, enhance. Reads go to the repository first and then check permissions or filter the
 * results. Every result passes through the doEnhancement hook, but only when checkPermissions is
 * true.
 */
package com.velnezo.service.impl;

import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.ValidationHelper;
import com.velnezo.exception.DetailedException;
import com.velnezo.model.DestinationHolder;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.model.User;
import com.velnezo.service.ConfigurationService;
import com.velnezo.service.OperationListener;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public abstract class AbstractConfigurationService<T extends PluginEntity> implements ConfigurationService<T> {

    protected final PluginRepository<T> pluginRepository;
    /**
     * Listeners notified after saves and deletes. The list may be null or empty.
     */
    private final List<OperationListener> operationListeners;
    @Getter
    protected final ValidationHelper validationHelper;

    public AbstractConfigurationService(PluginRepository<T> pluginRepository, List<OperationListener> operationListeners,
            ValidationHelper validationHelper) {
        this.pluginRepository = pluginRepository;
        this.operationListeners = operationListeners;
        this.validationHelper = validationHelper;
    }

    @Override
    public T save(T entity, boolean checkPermissions) {
        validate(entity);
        // A null or zero id means create. For example, id 5 is an update and id 0 is a new record.
        OperationListener.OperationType operationType = entity.getId() == null || entity.getId() == 0
                ? OperationListener.OperationType.CREATE
                : OperationListener.OperationType.UPDATE;
        if (checkPermissions) {
            if (OperationListener.OperationType.UPDATE.equals(operationType)) {
                // If no stored record has this id, only the incoming entity is checked.
                T existingEntity = pluginRepository.get(entity.getId());
                if (existingEntity != null) {
                    //the stored entity has to be writable as well
                    validationHelper.checkWritePermissions(existingEntity);
                }
            }
            validationHelper.checkWritePermissions(entity);
        }
        T result = pluginRepository.save(entity);
        // Listeners receive the repository's saved result before any enhancement is applied.
        callOperationListeners(result, operationType);
        // Enhancement runs only when checkPermissions is true, so internal calls get entities
        // without it.
        return enhanceConfiguration(result, checkPermissions);
    }

    protected void callOperationListeners(T result, OperationListener.OperationType operationType) {
        // Each listener is isolated: its exception is logged, the remaining listeners still run,
        // and the completed save or delete stands.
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

    @Override
    public T get(int id, boolean checkPermissions) {
        T entity = pluginRepository.get(id);
        // A missing record fails before any permission check, so callers without permission also
        // see the not-found error.
        if (entity == null) {
            throw new RuntimeException("Record is not found by id: " + id);
        }
        if (checkPermissions) {
            validationHelper.checkReadPermissions(entity);
        }
        return enhanceConfiguration(entity, checkPermissions);
    }

    @Override
    public T delete(int id, boolean checkPermissions) {
        T entity = pluginRepository.get(id);
        if (entity == null) {
            throw new RuntimeException("Record is not found by id: " + id);
        }
        if (checkPermissions) {
            validationHelper.checkDeletePermissions(entity);
        }
        // Listeners get the object returned by the repository's delete, not the one loaded above.
        T result = pluginRepository.delete(id);
        callOperationListeners(result, OperationListener.OperationType.DELETE);
        return enhanceConfiguration(result, checkPermissions);
    }

    @Override
    public List<T> getAll(boolean checkPermissions) {
        List<T> result = pluginRepository.getAll();
        if (checkPermissions) {
            // Unreadable entities are dropped from the list instead of failing the whole call.
            result = filter(result);
        }
        return enhanceConfigurations(result, checkPermissions);
    }

    @Override
    public T getByKey(String key, boolean checkPermissions) {
        // Unlike get, no not-found check is made here. The result goes straight to the read check
        // and to enhancement, which skips null.
        T result = pluginRepository.getByKey(key);
        if (checkPermissions) {
            validationHelper.checkReadPermissions(result);
        }
        return enhanceConfiguration(result, checkPermissions);
    }

    @Override
    public List<T> getByTag(String tag, boolean checkPermissions) {
        List<T> result = pluginRepository.getByTag(tag);
        if (checkPermissions) {
            result = filter(result);
        }
        return enhanceConfigurations(result, checkPermissions);
    }

    /**
     * The return value of enhanceConfiguration is discarded, so doEnhancement must change each
     * object itself. The same list instance is returned, and null or empty lists pass through.
     */
    protected List<T> enhanceConfigurations(List<T> configurations, boolean perform) {
        if (perform && !CollectionUtils.isEmpty(configurations)) {
            configurations.forEach(configuration -> enhanceConfiguration(configuration, perform));
        }
        return configurations;
    }

    protected T enhanceConfiguration(T configuration, boolean perform) {
        if (perform && configuration != null) {
            doEnhancement(configuration);
        }
        return configuration;
    }

    /**
     * Hook for subclasses. It is called only with a non-null configuration and only when
     * permissions were checked.
     */
    protected void doEnhancement(T configuration) {
        //can be implemented
    }

    /**
     * Rejects null and validates the level. A DestinationHolder is checked only when a destination
     * validator is configured: it must then have at least one destination, and each destination is
     * validated against the entity's source keys. Those keys are an empty list when the entity is
     * not a SourcePluginEntity.
     */
    protected void validate(T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Entity is null");
        }
        validationHelper.validateLevel(entity);
        if (entity instanceof DestinationHolder && validationHelper.getDestinationValidator() != null) {
            DestinationHolder<?> destinationHolder = (DestinationHolder) entity;
            List<String> sourceKeys = entity instanceof SourcePluginEntity
                    ? ((SourcePluginEntity) entity).getSourceKeys()
                    : Collections.emptyList();
            if (CollectionUtils.isEmpty(destinationHolder.getDestinations())) {
                throw new DetailedException("Destinations are empty", "destinations");
            }
            destinationHolder.getDestinations().forEach(d ->
                    validationHelper.getDestinationValidator().validateDestination(d, sourceKeys, entity));
        }
    }

    protected List<T> filter(List<T> entities) {
        // The current user is fetched once and reused for every entity in the list.
        User user = validationHelper.getCurrentUser();
        return entities.stream()
                .filter(t -> validationHelper.hasReadPermissions(t, user))
                .collect(Collectors.toList());
    }
}
