/*
 * Puts reads and deletes of configuration audit records behind a subclass-defined admin check,
 * which runs before each repository call. As a listener, it turns each create, update or delete of
 * a plugin entity into one saved audit entry. It does this only when auditing is enabled in the
 * global settings that apply. Events for objects that are not plugin entities are ignored.
 * Subclasses supply the current user and the admin check.
 */
package com.velnezo.service.impl;

import com.velnezo.ao.AuditRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.impl.AbstractPluginSettingRepository;
import com.velnezo.component.GlobalSettingsManager;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.model.ConfigurationAudit;
import com.velnezo.service.ConfigurationAuditService;
import com.velnezo.service.OperationListener;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractConfigurationAuditService implements ConfigurationAuditService {

    private final AuditRepository auditRepository;
    private final GlobalSettingsManager globalSettingsManager;

    protected AbstractConfigurationAuditService(AuditRepository auditRepository, GlobalSettingsManager globalSettingsManager) {
        this.auditRepository = auditRepository;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public synchronized List<ConfigurationAudit> getAll() {
        hasUserAdminPermissions();
        return auditRepository.getAll();
    }

    @Override
    public synchronized List<ConfigurationAudit> getByEntityAndOperation(String entityType, String operation) {
        hasUserAdminPermissions();
        return auditRepository.getByEntityAndOperation(entityType, operation);
    }

    @Override
    public int deleteAll() {
        hasUserAdminPermissions();
        return auditRepository.deleteAll();
    }

    @Override
    public List<ConfigurationAudit> deleteByEntityType(String entityType) {
        hasUserAdminPermissions();
        return auditRepository.deleteByEntityType(entityType);
    }

    @Override
    public void onOperationPerformed(Object configuration, OperationListener.OperationType operationType) {
        // Only plugin entities have the id this audit entry needs, so any other object is skipped.
        if (!(configuration instanceof PluginEntity)) {
            log.debug("Nothing to audit");
            return;
        }
        // When the event is about global settings, the new settings themselves decide. Turning
        // auditing off is therefore not audited, while turning it on is. Deleting settings is
        // audited only if the deleted settings had auditing enabled.
        final AbstractGlobalSettings globalSettings = configuration instanceof AbstractGlobalSettings
                ? (AbstractGlobalSettings) configuration
                : globalSettingsManager.getGlobalSettings();
        if (!globalSettings.isAuditSettingsEnabled()) {
            log.debug("Configuration audit is disabled");
            return;
        }
        ConfigurationAudit audit = new ConfigurationAudit();
        audit.setEntityId(((PluginEntity) configuration).getId());
        // The type name comes from the runtime class of the configuration, through the
        // repository's static helper.
        audit.setEntityType(AbstractPluginSettingRepository.getType(configuration.getClass()));
        // The whole configuration object is stored, not just its id.
        audit.setConfiguration(configuration);
        audit.setLastModified(new Date());
        audit.setOperationType(operationType);
        // The user comes from the subclass, so the audit reflects whoever the subclass treats as
        // current.
        audit.setUser(getUser());
        auditRepository.save(audit);
    }

    protected abstract String getUser();

    protected abstract void hasUserAdminPermissions();
}
