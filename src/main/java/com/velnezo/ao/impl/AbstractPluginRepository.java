/*
 * Stores plugin values of type T as JSON text in ActiveObjects rows of class K. Every row carries
 * a TYPE column, so one table can hold several value types. The constructor works out the TYPE
 * string once from the type argument T, and every query filters on it. Each public operation runs
 * inside the transaction template, then loads or writes rows. convertValue turns rows back into T
 * by parsing the CONTENT JSON and copying the row ID into the result. Entries also carry a KEY,
 * which save keeps unique per type, and a TAG for group reads and deletes.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.util.ConnectorUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Extends TypeReference so the instance itself carries T: getType() returns the first type
 * argument the concrete subclass gives its superclass, and convertValue hands this object to
 * Jackson as the target type.
 */
@Slf4j
public abstract class AbstractPluginRepository<T extends PluginEntity, K extends PersistenceEntity & Entity>
        extends TypeReference<T>
        implements PluginRepository<T> {

    /**
     * Sentinels that the overloads without bounds pass to the query's limit and offset.
     */
    public static final int NO_LIMIT = -1;
    public static final int NO_OFFSET = -1;

    protected final ActiveObjects activeObjects;
    /**
     * Value stored in, and matched against, the TYPE column of every row this repository touches.
     */
    protected final String entityType;
    protected final Class<K> persistentClass;
    protected final TransactionTemplate transactionTemplate;
    /**
     * Serialises T into CONTENT and reads it back; it is not final, so a subclass may replace it.
     */
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    public AbstractPluginRepository(
            @NonNull ActiveObjects activeObjects,
            Class<K> persistentClass,
            TransactionTemplate transactionTemplate) {

        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        // A parameterised T such as Wrapper<X> is reduced to its raw class before the type name is
        // looked up.
        if (getType() instanceof ParameterizedType) {
            entityType = getType((Class<?>) ((ParameterizedType) getType()).getRawType());
        } else {
            entityType = getType((Class<?>) getType());
        }
        this.persistentClass = persistentClass;
    }

    public static <K> String getType(final Class<K> tClass) {
        final EntityType entityType = AnnotationUtils.findAnnotation(tClass, EntityType.class);
        return entityType == null ?
                tClass.getSimpleName().toUpperCase() :
                entityType.value();
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    @Override
    public T save(T entity) {

        return transactionTemplate.execute(() -> {
            log.info("saving plugin setting: '{}' , type: {}", entity.getKey(), entityType);
            // check if already exists
            boolean newEntity = entity.getId() == null || entity.getId() == 0;
            List<K> pluginSettings = newEntity ?
                    Collections.emptyList() :
                    Arrays.asList(activeObjects.find(persistentClass, idQuery(entity.getId())));
            if (!newEntity && pluginSettings.isEmpty()) {
                throw new RuntimeException("Can not update entity with id " + entity.getId() + " because it doesn't exist");
            }
            // Set before serialising, so the stored JSON carries the new time in UTC.
            entity.setLastModified(new DateTime().withZone(DateTimeZone.UTC).toDate());
            K pluginSetting = null;
            try {
                // Uses the private lookup, so a subclass's getByKey override, such as the cached
                // one, can't answer this check.
                T existingEntity = doGetByKey(entity.getKey());
                // Rejects a key owned by another row; for an insert with a null id, any existing
                // holder of the key fails the check. This RuntimeException is caught below and
                // rethrown wrapped.
                if (existingEntity != null && !existingEntity.getId().equals(entity.getId())) {
                    throw new RuntimeException("Key: '" + entity.getKey() + "' already exists for another id, can't be overridden");
                }
                if (pluginSettings.isEmpty()) {
                    // New rows get TYPE, KEY, TAG and CONTENT from createParams; updates rewrite
                    // KEY, TAG and CONTENT but keep TYPE.
                    pluginSetting = activeObjects.create(persistentClass, createParams(entity));
                    log.info("New entity: '{}' has been saved", pluginSetting.getKey());
                } else {
                    pluginSetting = pluginSettings.get(0);
                    updateParams(pluginSetting, entity);
                    log.info("SettingEntity: '{}' was updated", entity.getKey());
                }
                pluginSetting.save();
            } catch (Exception e) {
                log.error("Can't save setting: " + entity.getKey(), e);
                throw new RuntimeException(e);
            }

            // Returns the value read back from the saved row, so its id is the row's ID.
            return convertValue(pluginSetting);
        });
    }

    protected void updateParams(K pluginSetting, T entity) throws IOException {
        pluginSetting.setKey(entity.getKey());
        pluginSetting.setTag(entity.getTag());
        // The whole entity, including id and lastModified, is stored as JSON.
        pluginSetting.setContent(objectMapper.writeValueAsString(entity));
    }

    protected Map<String, Object> createParams(T entity) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", entityType);
        params.put("KEY", entity.getKey());
        params.put("TAG", entity.getTag());
        params.put("CONTENT", objectMapper.writeValueAsString(entity));
        return params;
    }


    @Override
    public T get(int id) {
        return transactionTemplate.execute(() -> {
            log.info("Get entity by id: {} , type: {}", id, entityType);
            // idQuery also matches TYPE, so an ID that belongs to another type's row is treated as
            // absent.
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, idQuery(id)));
            if (pluginSettings.isEmpty()) {
                return null;
            }
            return convertValue(pluginSettings.get(0));
        });
    }

    @Override
    public T delete(int id) {
        return transactionTemplate.execute(() -> {
            log.info("Delete entity for id:{} , type: {}", id, entityType);
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, idQuery(id)));
            if (pluginSettings.isEmpty()) {
                log.warn("Entity with id {} is not found, nothing to delete", id);
                return null;
            }
            activeObjects.delete(pluginSettings.get(0));
            // The returned value is built from the row object loaded before the delete.
            return convertValue(pluginSettings.get(0));
        });
    }

    @Override
    public T deleteByKey(String key) {
        return transactionTemplate.execute(() -> {
            log.info("Delete entity for key: {} , type: {}", key, entityType);
            // If several rows share the key, only the first one returned is deleted.
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, Query.select().where("TYPE = ? AND KEY = ?", entityType, key)));
            if (pluginSettings.isEmpty()) {
                log.warn("Entity with key {} is not found, nothing to delete", key);
                return null;
            }
            activeObjects.delete(pluginSettings.get(0));
            return convertValue(pluginSettings.get(0));
        });
    }

    @Override
    public List<T> getAll() {
        return getAll(NO_LIMIT, NO_OFFSET);
    }

    @Override
    public List<T> getAll(final int limit, final int offset) {
        return transactionTemplate.execute(() -> {
            log.info("Loading all entities, type: {}", entityType);
            // Ordered by ascending ID so that limit and offset page through rows in ID order.
            Query query = Query.select().where("TYPE = ?", entityType).limit(limit).offset(offset).order("ID ASC");
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, query));
            return pluginSettings.stream().map(entity -> convertValue(entity)).collect(Collectors.toList());
        });
    }

    @Override
    public int deleteAll() {
        return transactionTemplate.execute(() -> {
            log.info("Delete all entities, type: {}", entityType);
            // Deletes through SQL without loading rows, and returns the count the database
            // reports.
            return activeObjects.deleteWithSQL(persistentClass, "TYPE = ?", entityType);
        });
    }

    @Override
    public List<T> deleteByTag(String tag) {
        return transactionTemplate.execute(() -> {
            log.info("Delete entities by tag: {} , type: {}", tag, entityType);
            K[] entities = activeObjects.find(persistentClass, Query.select().where("TYPE = ? AND TAG = ?", entityType, tag));
            if (ArrayUtils.isEmpty(entities)) {
                log.info("Entity with tag {} is not found", tag);
                return new ArrayList<>();
            }

            activeObjects.delete(entities);
            return Arrays.stream(entities)
                    .map(entity -> convertValue(entity))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public List<T> getByTag(String tag) {
        return getByTag(tag, NO_LIMIT, NO_OFFSET);
    }

    @Override
    public List<T> getByTag(String tag, int limit, int offset) {
        return transactionTemplate.execute(() -> {
            log.info("Get entities by tag: {} , type: {}", tag, entityType);
            // Unlike getAll and getByTagLike, no order is set, so rows come in whatever order the
            // database returns.
            Query query = Query.select().where("TYPE = ? AND TAG = ?", entityType, tag).limit(limit).offset(offset);
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, query));
            if (pluginSettings.isEmpty()) {
                log.info("Entity with tag {} is not found", tag);
                return new ArrayList<>();
            }
            return pluginSettings.stream()
                    .map(entity -> convertValue(entity))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public List<T> getByTagLike(String tagPattern, int limit, int offset) {
        // A blank pattern means no tag filter, e.g. getByTagLike("", 10, 0) returns the first ten
        // rows of this type.
        if (StringUtils.isBlank(tagPattern)) {
            return getAll(limit, offset);
        }

        return transactionTemplate.execute(() -> {
            log.info("Get entities by tag like: {} , type: {}", tagPattern, entityType);
            Query query = Query.select()
                    .where("TYPE = ? AND TAG like ?", entityType, tagPattern)
                    .limit(limit)
                    .offset(offset)
                    .order("ID ASC");
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, query));
            if (pluginSettings.isEmpty()) {
                log.info("Entity like tag {} is not found", tagPattern);
                return new ArrayList<>();
            }
            return pluginSettings.stream()
                    .map(entity -> convertValue(entity))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public int count(String tagPattern) {
        // Same blank-pattern fallback as getByTagLike: every row of this type is counted.
        if (StringUtils.isBlank(tagPattern)) {
            return count();
        }

        return transactionTemplate.execute(() -> {
            Query query = Query.select().where("TYPE = ? AND TAG like ?", entityType, tagPattern);
            return activeObjects.count(persistentClass, query);
        });
    }

    @Override
    public T getByKey(String key) {
        return doGetByKey(key);
    }

    private T doGetByKey(String key) {
        return transactionTemplate.execute(() -> {
            log.info("Get entity by key: {} , type: {}", key, entityType);
            List<K> pluginSettings = Arrays.asList(activeObjects.find(persistentClass, Query.select().where("TYPE = ? AND KEY = ?", entityType, key)));
            if (pluginSettings.isEmpty()) {
                log.info("Entity with key {} is not found", key);
                return null;
            }
            // Duplicates are only logged; the first row returned wins.
            if (pluginSettings.size() > 1) {
                log.warn("More than one entity is found by key: {}", key);
            }
            return convertValue(pluginSettings.get(0));
        });
    }

    @Override
    public int count() {
        return transactionTemplate.execute(() -> {
            return activeObjects.count(persistentClass, Query.select().where("TYPE = ?", entityType));
        });
    }

    @SneakyThrows
    protected T convertValue(K pluginSetting) {
        // A missing row, or one with no CONTENT, yields null, and the list operations keep such
        // nulls as elements.
        if (pluginSetting == null || pluginSetting.getContent() == null) {
            return null;
        }
        // @SneakyThrows lets Jackson's checked parse errors escape unwrapped; the row ID then
        // overrides any id held in the JSON.
        T result = objectMapper.readValue(pluginSetting.getContent(), this);
        result.setId(pluginSetting.getID());
        return result;
    }

    protected Query idQuery(Integer id) {
        // Scopes every id lookup to this repository's TYPE.
        return Query.select().where("TYPE = ? AND ID = ?", entityType, id);
    }

}
