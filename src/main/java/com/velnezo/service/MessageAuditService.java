/*
 * Saves message audit entries, lists them all or by tag, and deletes them all, returning an int.
 */
package com.velnezo.service;

import com.velnezo.model.MessageAudit;

import java.util.List;

public interface MessageAuditService {

    MessageAudit save(MessageAudit entity);

    List<MessageAudit> getAll(boolean checkPermissions);

    List<MessageAudit> getByTag(String tag, boolean checkPermissions);

    int deleteAll(boolean checkPermissions);
}
