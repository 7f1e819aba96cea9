/*
 * Records configuration audit entries in the AuditEntity table and reads them back, running each
 * public operation inside a transaction. save stamps the current UTC time and writes the indexed
 * columns along with the whole audit serialized as JSON into CONTENT. convertValue reverses this:
 * it parses CONTENT, then overwrites the id and indexed fields from the columns. Lookups filter by
 * entity type and/or operation through getQuery, and deletes remove all rows or those of one
 * entity type.
 */
package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.AuditRepository;
import com.velnezo.ao.entity.AuditEntity;
import com.velnezo.model.ConfigurationAudit;
import com.velnezo.service.OperationListener;
import com.velnezo.util.ConnectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AuditRepositoryImpl implements AuditRepository{
    protected final ActiveObjects activeObjects;
    protected final TransactionTemplate transactionTemplate;
    /**
     * The same mapper writes CONTENT in save and parses it in convertValue, so its settings must
     * suit both directions.
     */
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    @Autowired
    public AuditRepositoryImpl(@ComponentImport @NonNull ActiveObjects activeObjects, @NonNull TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public ConfigurationAudit save(ConfigurationAudit entity) {
        return transactionTemplate.execute(() -> {
            log.debug("saving auditEntity information: '{}", entity);
            // Set before serializing so that CONTENT and the LAST_MODIFIED column carry the same
            // instant.
            entity.setLastModified(new DateTime().withZone(DateTimeZone.UTC).toDate());

            AuditEntity auditEntity = null;
                    // If create or serialization throws, the error is only logged and auditEntity
                    // stays null, so save returns null. If only auditEntity.save() throws, the
                    // created row is still converted and returned.
                    try {
                        auditEntity = activeObjects.create(AuditEntity.class,
                                new DBParam("ENTITY", entity.getEntityType()),
                                new DBParam("ENTITY_ID", entity.getEntityId()),
                                new DBParam("OPERATION_TYPE", String.valueOf(entity.getOperationType())),
                                new DBParam("LAST_MODIFIED", entity.getLastModified()),
                                new DBParam("USER", entity.getUser()),
                                new DBParam("CONTENT", objectMapper.writeValueAsString(entity))
                        );

                        auditEntity.save();
                    } catch(Exception e) {
                        log.error("Can't save setting, entity type: " + entity.getEntityType() + " entity id: " + entity.getEntityId(),e);
                    }
                    return convertValue(auditEntity);
        });
    }

    /**
     * Returns ConfigurationAudit records filtered by entity type and operation type.
     *
     * @return matching ConfigurationAudit records
     */
    @Override
    public List<ConfigurationAudit> getByEntityAndOperation(String entityType, String operation) {
        return transactionTemplate.execute(() -> {
            log.info("Get entity by entity type: {} , type: {}", entityType, operation);
            List<AuditEntity> auditEntities =
                    Arrays.asList(activeObjects.find(AuditEntity.class,
                            getQuery(entityType, operation)));
            // Rows that convert to null, meaning those without CONTENT, are dropped here, unlike
            // in getAll.
            return auditEntities.stream().map(this::convertValue).filter(Objects::nonNull).collect(Collectors.toList());
        });
    }

    /**
     * Returns a list of all ConfigurationAudit records.
     *
     * @return all ConfigurationAudit records
     */
    @Override
    public List<ConfigurationAudit> getAll() {
        return transactionTemplate.execute(() -> {
            log.info("Loading all audit records");
            List<AuditEntity> auditEntities = Arrays.asList(activeObjects.find(AuditEntity.class));
            // No null filter here, so a row without CONTENT shows up as a null element.
            return auditEntities.stream().map(this::convertValue).collect(Collectors.toList());
        });
    }

    /**
     * Removes all entities form settings returns number of deleted entities.
     *
     * @return number of deleted entities
     */
    @Override
    public int deleteAll() {
        return transactionTemplate.execute(() -> {
            log.info("Delete all audit records");
            // The "1 = 1" condition matches every row; the count that ActiveObjects reports is
            // returned.
            return activeObjects.deleteWithSQL(AuditEntity.class, "1 = 1");
        });
    }

    /**
     * Removes ConfigurationAudit form settings by entity type.
     */
    @Override
    public List<ConfigurationAudit> deleteByEntityType(String entityType) {
        return transactionTemplate.execute(() -> {
            log.info("Delete audit records  by entity type: {}", entityType);
            List<AuditEntity> auditEntities =
                    Arrays.asList(activeObjects.find(AuditEntity.class,
                            Query.select().where("ENTITY = ?", entityType)));

            // Returns before calling delete when nothing matches, so delete never receives an
            // empty array.
            if (auditEntities.isEmpty()) {
                log.info("AuditEntity records with entity type {} is not found", entityType);
                return new ArrayList<>();
            }

            activeObjects.delete(auditEntities.toArray(new AuditEntity[0]));
            // The returned list is built from the entity objects loaded before the delete ran.
            return auditEntities.stream().map(this::convertValue).collect(Collectors.toList());
        });
    }

    /**
     * Returns number of audit entities.
     *
     * @return number of audit entities
     */
    @Override
    public int count() {
        return transactionTemplate.execute(() -> activeObjects.count(AuditEntity.class));
    }


    @SneakyThrows
    protected ConfigurationAudit convertValue(AuditEntity auditEntity) {
        // Null input or null CONTENT yields null instead of a parse error; getByEntityAndOperation
        // relies on this to filter.
        if(auditEntity == null || auditEntity.getContent() == null) {
            return null;
        }
        ConfigurationAudit configurationAudit = objectMapper.readValue(auditEntity.getContent(), ConfigurationAudit.class);
        // Column values override whatever CONTENT holds for these fields, so the columns are the
        // source of truth; the id exists only after insert.
        configurationAudit.setId(auditEntity.getID());
        configurationAudit.setEntityId(auditEntity.getEntityId());
        configurationAudit.setEntityType(auditEntity.getEntity());
        configurationAudit.setLastModified(auditEntity.getLastModified());
        configurationAudit.setOperationType(OperationListener.OperationType.valueOf(auditEntity.getOperationType()));
        configurationAudit.setUser(auditEntity.getUser());
        return configurationAudit;
    }

    /**
     * Blank means null, empty or whitespace-only. For example, ("X", " ") gives ENTITY = ?, and
     * two blanks keep "1 = 1", which returns every row.
     */
    protected Query getQuery(String entityType, String operationType) {
        Query query = Query.select().where("1 = 1");
        if (StringUtils.isNotBlank(entityType) && StringUtils.isNotBlank(operationType)) {
            query = Query.select().where("ENTITY = ? AND OPERATION_TYPE = ?",
                    entityType, operationType);
        }
        else if (StringUtils.isNotBlank(entityType)) {
            query = Query.select().where("ENTITY = ?", entityType);
        }
        else if (StringUtils.isNotBlank(operationType)) {
            query = Query.select().where("OPERATION_TYPE = ?", operationType);
        }
        return query;
    }
}
