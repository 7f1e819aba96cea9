/*
 * Storage contract for configuration audit records: saving, lookup by entity and operation,
 * listing, counting, and deleting all records or those of one entity type.
 */
package com.velnezo.ao;

import com.velnezo.model.ConfigurationAudit;

import java.util.List;

public interface AuditRepository {
    ConfigurationAudit save(ConfigurationAudit configurationAudit);

    List<ConfigurationAudit> getByEntityAndOperation(String entity, String operation);

    List<ConfigurationAudit> getAll();

    int deleteAll();

    List<ConfigurationAudit> deleteByEntityType(String entityType);

    int count();
}
