/*
 * Stores plugin models as rows of one Active Objects entity table, giving each model class a TYPE
 * string so several model kinds can share the table, and every query filters on that TYPE. A model
 * goes in through the converter named by its Persistence annotation, which produces a
 * PersistenceEntity whose key, tag and content are written as columns. It comes back out by
 * parsing the CONTENT column as JSON with Jackson and copying the row ID into IdModel instances.
 * The entity class and its column list are fixed once in the constructor from the subclass's
 * generic type argument, and the database work of each public operation runs inside the
 * TransactionTemplate.
 */
package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.ao.PluginRepository;
import com.velnezo.v2.model.IdModel;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.schema.Case;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.GetterFieldNameResolver;
import net.java.ao.schema.IgnoredFieldNameResolver;
import net.java.ao.schema.IsAFieldNameResolver;
import net.java.ao.schema.NullFieldNameResolver;
import net.java.ao.schema.RelationalFieldNameResolver;
import net.java.ao.schema.SetterFieldNameResolver;
import net.java.ao.schema.UnderscoreFieldNameConverter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * K must be both an Active Objects entity and a PersistenceEntity, so rows expose an ID for
 * queries and the key, type, tag and content accessors that save and the converters use.
 */
@Slf4j
public abstract class AbstractPluginRepository<K extends Entity & PersistenceEntity> implements PluginRepository {
    /**
     * Minus one is what the Active Objects Query holds when no limit or offset is set, so passing
     * these through getAll and getByTag leaves the query unbounded.
     */
    public static final int NO_LIMIT = -1;
    public static final int NO_OFFSET = -1;
    protected final ActiveObjects activeObjects;
    protected final Class<K> persistentClass;
    protected final TransactionTemplate transactionTemplate;
    /**
     * Comma-joined column list, built once in the constructor and passed to Query.select by the
     * listing methods so only these columns are loaded.
     */
    private final String fields;
    /**
     * Used only to turn the CONTENT column back into model objects.
     */
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    public AbstractPluginRepository(@NonNull ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        // This must run before getFieldNames, which needs the resolved class. It is also a call
        // made during construction, so an override cannot rely on subclass fields being set.
        persistentClass = getPersistentClass();
        fields = String.join(",", getFieldNames(persistentClass));
    }

    /**
     * Resolution order: Persistence.entityType first, then the EntityType value, then the
     * upper-cased simple name. For example, a class UserSurvey with neither annotation maps to
     * "USERSURVEY". Spring's findAnnotation also looks at superclasses and interfaces.
     */
    public static <T> String getType(Class<T> tClass) {
        Persistence persistence = AnnotationUtils.findAnnotation(tClass, Persistence.class);
        if (persistence != null) {
            return persistence.entityType();
        }
        EntityType entityType = AnnotationUtils.findAnnotation(tClass, EntityType.class);
        return (entityType == null) ? tClass.getSimpleName().toUpperCase() : entityType.value();
    }

    protected String getFields() {
        return fields;
    }

    // Column names derived from the entity's getters, as Active Objects maps them
    protected Set<String> getFieldNames(Class<K> persistentClass) {
        // Converts getter names to upper-case underscore column names the way Active Objects does,
        // so getReportTime becomes REPORT_TIME; the resolvers are tried in the listed order.
        FieldNameConverter converter = new UnderscoreFieldNameConverter(Case.UPPER, Arrays.asList(
                new IgnoredFieldNameResolver(),
                new RelationalFieldNameResolver(),
                new GetterFieldNameResolver(),
                new SetterFieldNameResolver(),
                new IsAFieldNameResolver(),
                new NullFieldNameResolver()
        ));
        // The LinkedHashSet keeps insertion order and drops repeats. ID is added first because it
        // is declared on Entity, and getDeclaredMethods only returns methods declared directly on
        // the given class, not inherited ones.
        Set<String> collectedFields = new LinkedHashSet<String>();
        collectedFields.add("ID");
        for (Method declaredMethod : persistentClass.getDeclaredMethods()) {
            // Only methods whose names start with get are collected; setters and is-prefixed
            // accessors add no columns here.
            if (declaredMethod.getName().startsWith("get")) {
                collectedFields.add(converter.getName(declaredMethod));
            }
        }
        return collectedFields;
    }

    // Entity class taken from the subclass's generic type argument
    protected Class<K> getPersistentClass() {
        // Reads the type argument of the direct superclass. For UserSurveyRepository that is
        // UserSurveyEntity, and for ReportRepositoryImpl it is ReportEntity, because K is the
        // first argument there too. If a class's direct superclass is not parameterized, the cast
        // to ParameterizedType throws ClassCastException.
        return (Class<K>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Override
    public <T> T save(T target) {
        // The conversion happens before the transaction opens, so a missing converter fails
        // without touching the database.
        PersistenceEntity entity = convertToPersistence(target);
        return transactionTemplate.execute(() -> {
            log.info("saving plugin setting: '{}' , type: {}", entity.getKey(), entity.getType());
            // An ID of 0 marks a model that has not been stored yet. Any other ID must match an
            // existing row of the same TYPE, or the next check throws.
            boolean newEntity = entity.getID() == 0;
            List<K> entities = (newEntity) ? Collections.emptyList() : Arrays.asList(activeObjects.find(persistentClass, idQuery(entity.getID(), entity.getType())));
            if (!newEntity && entities.isEmpty()) {
                throw new RuntimeException("Can not update entity with id " + entity.getID() + " because it doesn't exist");
            }
            K pluginSetting = null;

            try {
                // Key uniqueness is checked only within the same TYPE. doGetByKey opens its own
                // transactionTemplate.execute inside this one.
                K existingEntity = doGetByKey(entity.getKey(), target.getClass());
                // Create path: any existing row with this key belongs to someone else, so the save
                // is rejected instead of making a second row with the same key.
                if (entities.isEmpty()) {
                    if (existingEntity != null) {
                        throw new RuntimeException("Key: '" + entity.getKey() + "' already exists for another id, can't be overridden");
                    }
                    pluginSetting = activeObjects.create(persistentClass, createParams(entity));
                    log.info("New entity: '{}' has been saved", pluginSetting.getKey());
                } else {
                    // Update path: the key may stay on the same row but may not move onto a key
                    // held by another row. For example, saving id 5 with key "a" while row 7 holds
                    // "a" throws.
                    if (existingEntity != null && existingEntity.getID() != entity.getID()) {
                        throw new RuntimeException("Key: '" + entity.getKey() + "' already exists for another id, can't be overridden");
                    }
                    pluginSetting = entities.get(0);
                    updateParams(pluginSetting, entity);
                    log.info("SettingEntity: '{}' was updated", entity.getKey());
                }
                // Writes the setter changes made by updateParams to the database.
                pluginSetting.save();
            } catch (Exception e) {
                log.error("Can't save setting: " + entity.getKey(), e);
                throw new RuntimeException(e);
            }

            // The result is rebuilt from the stored row, so a newly created model comes back with
            // its generated ID when it is an IdModel.
            return convertFromPersistence(pluginSetting, (Class<T>) target.getClass());
        });
    }

    /**
     * SneakyThrows lets checked exceptions from newInstance escape undeclared. The converter needs
     * an accessible no-argument constructor, and a new instance is made on each call.
     */
    @SneakyThrows
    protected <T> PersistenceEntity convertToPersistence(T entity) {
        Persistence persistence = AnnotationUtils.findAnnotation(entity.getClass(), Persistence.class);
        if (persistence != null) {
            Class<? extends PersistentConverter> converter = persistence.converter();
            if (converter != null) {
                return converter.newInstance().convertToAo(entity);
            }
        }
        // Reached when the model class has no Persistence annotation.
        throw new IllegalArgumentException("No converter to AO is found");
    }

    @SneakyThrows
    protected <T> T convertFromPersistence(K entity, Class<T> tClass) {
        // Callers get null both when no row exists and when the row has no content.
        if (entity == null || entity.getContent() == null) {
            return null;
        }
        T t = objectMapper.readValue(entity.getContent(), tClass);
        // The row ID replaces any id present in the stored JSON.
        if (t instanceof IdModel) {
            ((IdModel) t).setId(entity.getID());
        }
        return t;
    }

    /**
     * TYPE is never changed on update, so a row keeps the type it was created with.
     */
    protected void updateParams(K existingEntity, PersistenceEntity newEntity) {
        existingEntity.setKey(newEntity.getKey());
        existingEntity.setTag(newEntity.getTag());
        existingEntity.setContent(newEntity.getContent());
    }

    /**
     * Map keys are column names in the same upper-case underscore form produced by getFieldNames.
     */
    protected Map<String, Object> createParams(PersistenceEntity entity) {
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", entity.getType());
        params.put("KEY", entity.getKey());
        params.put("TAG", entity.getTag());
        params.put("CONTENT", entity.getContent());
        return params;
    }

    @Override
    public <T> T get(int id, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Get entity by id: {} , type: {}", id, entityType);
            List<K> entities = Arrays.asList(activeObjects.find(persistentClass, idQuery(id, entityType)));
            if (entities.isEmpty()) {
                return null;
            }
            // Returns the first row found for this id and TYPE.
            return convertFromPersistence(entities.get(0), clazz);
        });
    }

    @Override
    public <T> T delete(int id, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Delete entity for id:{} , type: {}", id, entityType);
            List<K> entities = Arrays.asList(activeObjects.find(persistentClass, idQuery(id, entityType)));
            if (entities.isEmpty()) {
                log.warn("Entity with id {} is not found, nothing to delete", id);
                return null;
            }
            activeObjects.delete(entities.get(0));
            // The model is built from the entity that was already loaded, so the deleted row's
            // content is still returned.
            return convertFromPersistence(entities.get(0), clazz);
        });
    }

    @Override
    public <T> T deleteByKey(String key, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Delete entity for key: {} , type: {}", key, entityType);
            // Only the first matching row is deleted, even if several share the key.
            List<K> entities = Arrays.asList(activeObjects.find(persistentClass, Query.select().where("TYPE = ? AND KEY = ?", entityType, key)));
            if (entities.isEmpty()) {
                log.warn("Entity with key {} is not found, nothing to delete", key);
                return null;
            }
            activeObjects.delete(entities.get(0));
            return convertFromPersistence(entities.get(0), clazz);
        });
    }

    @Override
    public <T> List<T> getAll(Class<T> clazz) {
        return getAll(NO_LIMIT, NO_OFFSET, clazz);
    }

    @Override
    public <T> List<T> getAll(int limit, int offset, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Loading all entities, type: {}", entityType);
            // Ordering by ID gives stable pages. For example, limit 10 with offset 20 returns the
            // 21st to 30th rows of this TYPE.
            Query query = Query.select(fields)
                    .where("TYPE = ?", entityType)
                    .limit(limit)
                    .offset(offset)
                    .order("ID ASC");
            List<T> result = new ArrayList<>();
            // stream calls the callback once per row, and each row is converted as it arrives.
            activeObjects.stream(persistentClass, query, item -> result.add(convertFromPersistence(item, clazz)));
            return result;
        });
    }

    @Override
    public <T> int deleteAll(Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Delete all entities, type: {}", entityType);
            // Returns the number of rows removed, limited to this TYPE.
            return activeObjects.deleteWithSQL(persistentClass, "TYPE = ?", entityType);
        });
    }

    @Override
    public <T> int deleteByTag(String tag, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Delete entities by tag: {} , type: {}", tag, entityType);
            return activeObjects.deleteWithSQL(persistentClass, "TYPE = ? AND TAG = ?", entityType, tag);
        });
    }

    @Override
    public <T> List<T> getByTag(String tag, Class<T> clazz) {
        return getByTag(tag, NO_LIMIT, NO_OFFSET, clazz);
    }

    @Override
    public <T> List<T> getByTag(String tag, int limit, int offset, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Get entities by tag: {} , type: {}", tag, entityType);
            Query query = Query.select(fields)
                    .where("TYPE = ? AND TAG = ?", entityType, tag)
                    .limit(limit)
                    .offset(offset)
                    .order("ID ASC");
            List<T> result = new ArrayList<>();
            activeObjects.stream(persistentClass, query, item -> result.add(convertFromPersistence(item, clazz)));
            return result;
        });
    }

    @Override
    public <T> List<T> getByTagLike(String tagPattern, int limit, int offset, Class<T> clazz) {
        String entityType = getType(clazz);
        // A null, empty or whitespace pattern returns every row of the type, whatever its tag.
        if (StringUtils.isBlank(tagPattern)) {
            return getAll(limit, offset, clazz);
        }
        return transactionTemplate.execute(() -> {
            log.info("Get entities by tag like: {} , type: {}", tagPattern, entityType);
            // The pattern goes to SQL LIKE unchanged, so callers supply wildcards themselves, for
            // example "team-%".
            Query query = Query.select(fields)
                    .where("TYPE = ? AND TAG like ?", entityType, tagPattern)
                    .limit(limit)
                    .offset(offset)
                    .order("ID ASC");
            List<T> result = new ArrayList<>();
            activeObjects.stream(persistentClass, query, item -> result.add(convertFromPersistence(item, clazz)));
            return result;
        });
    }

    @Override
    public <T> int count(String tagPattern, Class<T> clazz) {
        String entityType = getType(clazz);
        // Same blank-pattern fallback as getByTagLike, so the count matches that method's result
        // set.
        if (StringUtils.isBlank(tagPattern)) {
            return count(clazz);
        }
        return transactionTemplate.execute(() -> {
            Query query = Query.select().where("TYPE = ? AND TAG like ?", entityType, tagPattern);
            return activeObjects.count(persistentClass, query);
        });
    }

    @Override
    public <T> T getByKey(String key, Class<T> clazz) {
        // Only the lookup runs in a transaction; the JSON conversion happens after it returns.
        return convertFromPersistence(doGetByKey(key, clazz), clazz);
    }

    private <T> K doGetByKey(String key, Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> {
            log.info("Get entity by key: {} , type: {}", key, entityType);
            // The query has no ORDER BY, so when duplicates exist the database decides which row
            // comes first.
            List<K> entities = Arrays.asList(activeObjects.find(persistentClass, Query.select().where("TYPE = ? AND KEY = ?", entityType, key)));
            if (entities.isEmpty()) {
                log.info("Entity with key {} is not found", key);
                return null;
            } else if (entities.size() > 1) {
                log.warn("More than one entity is found by key: {}", key);
            }
            return entities.get(0);
        });
    }

    @Override
    public <T> int count(Class<T> clazz) {
        String entityType = getType(clazz);
        return transactionTemplate.execute(() -> activeObjects.count(persistentClass, Query.select().where("TYPE = ?", entityType)));
    }

    /**
     * Protected so subclasses can change how a row is found by id; save, get and delete all use
     * it.
     */
    protected Query idQuery(Integer id, String entityType) {
        return Query.select().where("TYPE = ? AND ID = ?", entityType, id);
    }
}
