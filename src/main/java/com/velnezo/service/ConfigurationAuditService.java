/*
 * Reads and deletes configuration audit records and, as an OperationListener, receives the create,
 * update and delete events that audits are built from.
 */
package com.velnezo.service;

import com.velnezo.model.ConfigurationAudit;

import java.util.List;

public interface ConfigurationAuditService extends OperationListener {

    List<ConfigurationAudit> getAll();

    List<ConfigurationAudit> getByEntityAndOperation(String entityType, String operation);

    int deleteAll();

    List<ConfigurationAudit> deleteByEntityType(String entityType);
}
