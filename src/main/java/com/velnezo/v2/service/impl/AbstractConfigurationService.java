/*
 * Generic CRUD service over a plugin repository that runs validation and permission checks through
 * a RecordValidator before reads, saves and deletes, then notifies operation listeners. The entity
 * class used for every repository call is read once from the subclass's generic type argument.
 * Saves and deletes call the listeners only after their permission checks pass. List queries
 * either return everything when tag permission is granted or drop the records the current user
 * cannot read.
 */
package com.velnezo.v2.service.impl;

import static com.velnezo.service.OperationListener.OperationType.DELETE;
import static com.velnezo.service.OperationListener.OperationType.UPDATE;

import com.velnezo.model.User;
import com.velnezo.service.OperationListener;
import com.velnezo.service.OperationListener.OperationType;
import com.velnezo.v2.ao.PluginRepository;
import com.velnezo.v2.model.IdModel;
import com.velnezo.v2.service.ConfigurationService;
import com.velnezo.v2.validation.RecordValidator;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public abstract class AbstractConfigurationService<T extends IdModel> implements ConfigurationService<T> {

  protected final PluginRepository pluginRepository;
  protected final RecordValidator recordValidator;
  protected final Class<T> persistentClass;
  private final List<OperationListener> operationListeners;

  public AbstractConfigurationService(PluginRepository pluginRepository,
      RecordValidator recordValidator,
      List<OperationListener> operationListeners) {
    this.pluginRepository = pluginRepository;
    this.recordValidator = recordValidator;
    this.operationListeners = operationListeners;
    // Works only when the concrete subclass directly extends this class with a concrete type
    // argument, e.g. extends AbstractConfigurationService<Foo> yields Foo.class; otherwise the
    // cast to ParameterizedType fails.
    this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }

  @Override
  public T save(T target) {
    validate(target);
    // A null or zero id counts as CREATE; e.g. an id of 7 is an UPDATE.
    OperationType operationType =
        target.getId() != null && target.getId() != 0 ? OperationType.UPDATE : OperationType.CREATE;

    if (UPDATE.equals(operationType)) {
      // On update the stored record is checked as well as the incoming one, so both the old and
      // the new state must pass the write check; if no stored record is found, only the incoming
      // one is checked.
      T existingEntity = pluginRepository.get(target.getId(), persistentClass);
      if (existingEntity != null) {
        recordValidator.checkWritePermissions(existingEntity);
      }
    }
    recordValidator.checkWritePermissions(target);

    T result = pluginRepository.save(target);
    // Listeners receive the entity returned by the repository, not the argument passed in.
    callOperationListeners(result, operationType);
    return result;
  }

  @Override
  public T get(int id) {
    T result = pluginRepository.get(id, persistentClass);
    if (result == null) {
      throw new RuntimeException("Record is not found by id: " + id);
    }

    recordValidator.checkReadPermissions(result);
    return result;
  }

  @Override
  public T delete(int id) {
    T result = pluginRepository.get(id, persistentClass);
    if (result == null) {
      throw new RuntimeException("Record is not found by id: " + id);
    }

    recordValidator.checkDeletePermissions(result);
    // Listeners run before the record is removed and receive the loaded entity.
    callOperationListeners(result, DELETE);
    return pluginRepository.delete(id, persistentClass);
  }

  @Override
  public List<T> getAll() {
    // Null tag and level ask for blanket tag permission; without it, each record is kept only if
    // it passes the read permission check.
    boolean hasTagPermission = recordValidator.hasTagPermission(null, null);
    List<T> result = pluginRepository.getAll(persistentClass);
    result = hasTagPermission ? result : filter(result);
    return result;
  }

  @Override
  public List<T> getByTag(String tag, String level) {
    boolean hasTagPermission = recordValidator.hasTagPermission(tag, level);
    List<T> result = pluginRepository.getByTag(tag, persistentClass);
    result = hasTagPermission ? result : filter(result);
    return result;
  }

  protected void validate(T target) {
    recordValidator.validate(target);
  }

  protected List<T> filter(List<T> entities) {
    User user = recordValidator.getCurrentUser();
    return entities.stream()
        .filter(t -> recordValidator.hasReadPermissions(t, user))
        .collect(Collectors.toList());
  }

  protected void callOperationListeners(T result, OperationType operationType) {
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
