/*
 * Holds message audit entries in memory in a size-bounded LRU map keyed by message key, with
 * nothing persisted. Save stores an entry only when the global settings enable message auditing.
 * The read methods return new lists built from the cached values, optionally passed through a
 * subclass permission filter. deleteAll clears the cache and returns how many entries were
 * dropped. Subclasses supply the limit, the permission filter and the admin check.
 */
package com.velnezo.service.impl;

import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.model.MessageAudit;
import com.velnezo.service.GlobalSettingsService;
import com.velnezo.service.MessageAuditService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMessageAuditService implements MessageAuditService {

    private final GlobalSettingsService<? extends AbstractGlobalSettings> globalSettingsService;
    /**
     * Guarded by this instance's lock in every method that reads or changes it.
     */
    protected Map<String, MessageAudit> cache;

    protected AbstractMessageAuditService(GlobalSettingsService<? extends AbstractGlobalSettings> globalSettingsService) {
        // getLimit is called from the constructor, before subclass fields are set, so it must not
        // depend on them. LRUMap rejects a limit below 1 and evicts the least recently used entry
        // once the map is full.
        cache = new LRUMap<>(getLimit());
        this.globalSettingsService = globalSettingsService;
    }

    @Override
    public synchronized MessageAudit save(MessageAudit entity) {
        // Global settings are read without a permission check, whoever the caller is.
        boolean checkPermissions = false;
        if (entity != null && globalSettingsService.get(checkPermissions).isAuditMessagesEnabled()) {
            entity.setLastModified(new Date());
            // Saving an existing key replaces the earlier entry, so the cache keeps one audit per
            // key and that entry becomes the most recently used.
            cache.put(entity.getKey(), entity);
        }
        return entity;
    }

    @Override
    public synchronized List<MessageAudit> getAll(boolean checkPermissions) {
        if (checkPermissions) {
            // The filter receives the live values view. The call is still inside the lock, so the
            // cache cannot change meanwhile.
            return filterByUserPermissions(cache.values());
        }
        return new ArrayList<>(cache.values());
    }

    @Override
    public synchronized List<MessageAudit> getByTag(String tag, boolean checkPermissions) {
        List<MessageAudit> result = null;
        // A null, empty or whitespace-only tag means no tag filter, so every entry is returned.
        if (StringUtils.isBlank(tag)) {
            result = new ArrayList<>(cache.values());
        } else {
            result = cache.values().stream().filter(
                    messageAudit -> tag.equals(messageAudit.getTag())
            ).collect(Collectors.toList());
        }
        if (checkPermissions) {
            return filterByUserPermissions(result);
        }
        return result;
    }

    @Override
    public int deleteAll(boolean checkPermissions) {
        if (checkPermissions) {
            hasUserAdminPermissions();
        }
        int count;
        // The admin check runs outside the lock, and only size and clear are guarded, so the count
        // matches exactly what was removed.
        synchronized (this) {
            count = cache.size();
            cache.clear();
        }
        return count;
    }

    protected abstract List<MessageAudit> filterByUserPermissions(Collection<MessageAudit> messageAudits);

    protected abstract void hasUserAdminPermissions();

    protected abstract int getLimit();
}
