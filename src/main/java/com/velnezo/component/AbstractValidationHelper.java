/*
 * Checks whether the current or a given user may read, write or delete a configuration entity,
 * based on two optional entity traits: a personal level with an owner, and a list of source keys.
 * Reading needs at least one permitted source, while writing and deleting need every source; an
 * entity with no source keys is treated as holding only the global key, which only global admins
 * pass. Global admins skip the read and delete checks up front, but the write check still walks
 * the sources, where the global key demands a global admin.
 */
package com.velnezo.component;

import com.velnezo.exception.DetailedException;
import com.velnezo.model.LevelPluginEntity;
import com.velnezo.model.SourcePluginEntity;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractValidationHelper implements ValidationHelper {

    /**
     * A null loggedUser means the current user. Example: sources A and B, user is source admin of
     * B only: A fails, B passes, anyMatch returns true.
     */
    @Override
    public boolean hasReadPermissions(Object entity, User loggedUser) {

        log.debug("Checking read permissions for the {} for user {}", loggableEntity(entity), loggedUser);

        // 1. Get user
        User user = loggedUser == null ? getCurrentUser() : loggedUser;

        if (isGlobalAdmin(user)) {
            log.debug("User is a global admin");
            return true;
        }

        // 2. Check only personal level for all plugins - no sources are possible
        if (entity instanceof LevelPluginEntity
                && isPersonalLevel((LevelPluginEntity) entity)
                && !isOwner((LevelPluginEntity) entity, user)) {
            log.debug("User is not the owner");
            return false;
        }

        // Entities without source keys are readable only by global admins, who have already
        // returned.
        if (!(entity instanceof SourcePluginEntity)) {
            log.debug("Entity doesn't have sources");
            return false;
        }
        // 3. Check all sources, only one of them should be allowed to access to the rule
        var sourceKeys = new ArrayList<>(Optional.ofNullable(((SourcePluginEntity) entity).getSourceKeys()).orElse(new ArrayList<>()));
        // The source list is copied before the global key is added, so the entity's own list is
        // left unchanged; a null or empty list becomes a single global key.
        if (sourceKeys.isEmpty()) {
            sourceKeys.add(getGlobalKey());
        }

        return sourceKeys.stream()
                .anyMatch(sourceKey -> {
                    boolean result = true;

                    // A global key never grants read here, because global admins returned true
                    // before the source check.
                    if (isGlobalSourceKey(sourceKey)) {
                        log.debug("User[{}] is not global admin", user);
                        // 1. Check global permissions
                        result = false;
                    } else {
                        result = hasSourceReadPermissions(sourceKey, user);
                    }

                    log.debug("User has permissions to read source {}: {}", sourceKey, result);

                    return result;
                });
    }

    /**
     * Hook for subclasses to change what appears in debug logs; by default the entity itself is
     * logged.
     */
    protected Object loggableEntity(Object entity) {
        return entity;
    }

    @Override
    public void checkReadPermissions(Object entity) {

        log.debug("Checking read permissions for the {}", loggableEntity(entity));

        // Passes null so hasReadPermissions resolves the current user; a denial becomes an
        // IllegalArgumentException.
        if (!hasReadPermissions(entity, null)) {
            throw new IllegalArgumentException("User doesn't have permissions to read the configuration.");
        }
    }

    /**
     * The personal-level owner check comes first and applies to global admins too. Example:
     * sources A and B where the user administers only B: the loop reaches A first and throws
     * before B is checked.
     */
    @Override
    public void checkWritePermissions(Object entity) {

        // 1. Get user
        User user = getCurrentUser();

        log.debug("Checking write permissions for the {} for user {}", loggableEntity(entity), user);

        if (entity instanceof LevelPluginEntity
                && isPersonalLevel((LevelPluginEntity) entity)
                && !isOwner((LevelPluginEntity) entity, user)) {
            // 1. Check personal automation permissions for personal stuff
            throw new IllegalArgumentException("User doesn't have permissions to save the configuration. Can't get permissions level.");
        }

        if (!(entity instanceof SourcePluginEntity)) {
            throw new IllegalArgumentException("User doesn't have permissions to save the configuration. Record doesn't have sources to check.");
        }

        // 3. Check all sources, every one of them should be allowed to access to the rule
        var sourceKeys = new ArrayList<>(Optional.ofNullable(((SourcePluginEntity) entity).getSourceKeys()).orElse(new ArrayList<>()));
        if (sourceKeys.isEmpty()) {
            log.warn("Sources are empty, add GLOBAL level source");
            sourceKeys.add(getGlobalKey());
        }
        // A single failing source throws a DetailedException tagged with the sources field; a
        // missing source makes hasSourceWritePermissions throw its own DetailedException.
        sourceKeys.forEach(sourceKey -> {

            log.debug("Checking write user permissions for the source: {}", sourceKey);
            if (isGlobalSourceKey(sourceKey)) {
                log.debug("'{}' is a global level source", sourceKey);
                // 1. Check global permissions
                if (!isGlobalAdmin(user)) {
                    log.error("User[{}] is not global admin", user);
                    throw new DetailedException("User doesn't have global permissions to save the configuration.", "sources");
                }
            } else if (!hasSourceWritePermissions(sourceKey, user)) {
                throw new DetailedException("User doesn't have permissions to save the configuration.", "sources");
            }
        });
    }

    /**
     * Same all-sources rule as writing, but global admins return at once, and allMatch stops at
     * the first denied source before one DetailedException is thrown.
     */
    @Override
    public void checkDeletePermissions(Object entity) {

        // 1. Get user
        User user = getCurrentUser();

        log.debug("Checking delete permissions for the {} for user {}", loggableEntity(entity), user);

        // 2. Check global permissions
        if (isGlobalAdmin(user)) {
            log.debug("User is a global admin");
            return;
        }

        if (entity instanceof LevelPluginEntity
                && isPersonalLevel((LevelPluginEntity) entity)
                && !isOwner((LevelPluginEntity) entity, user)) {
            // 1. Check personal automation permissions for personal stuff
            throw new IllegalArgumentException("User doesn't have permissions to delete configuration. Can't get permissions level.");
        }

        if (!(entity instanceof SourcePluginEntity)) {
            throw new IllegalArgumentException("User doesn't have permissions to delete configuration. Record doesn't have sources to check.");
        }

        // 3. Check all sources, every one of them should be allowed to access to the rule
        var sourceKeys = new ArrayList<>(Optional.ofNullable(((SourcePluginEntity) entity).getSourceKeys()).orElse(new ArrayList<>()));
        if (sourceKeys.isEmpty()) {
            log.warn("Sources are empty, add GLOBAL level source");
            sourceKeys.add(getGlobalKey());
        }
        boolean result = sourceKeys.stream()
                .allMatch(sourceKey -> {
                    boolean sourceResult = true;
                    log.debug("Checking delete user permissions for the source: {}", sourceKey);
                    // Global keys are denied here because every global admin has already returned.
                    if (isGlobalSourceKey(sourceKey)) {
                        // Global level sources are denied for non global admins
                        log.debug("'{}' is a global level source", sourceKey);
                        sourceResult = false;
                    } else {
                        sourceResult = hasSourceDeletePermissions(sourceKey, user);
                    }

                    log.debug("User has permissions to delete configuration {}: {}", sourceKey, sourceResult);

                    return sourceResult;
                });

        if (!result) {
            throw new DetailedException("User doesn't have permissions to delete this configuration.", "sources");
        }
    }

    /**
     * Lookup errors are logged and treated like a missing source; a missing source passes only for
     * global admins, a found one only when isSourceAdmin holds.
     */
    @Override
    public boolean hasSourceDeletePermissions(String sourceKey, User user) {

        log.debug("Checking delete permissions for the source {} for user {}", sourceKey, user);
        boolean result = true;
        Object source = null;
        try {
            source = getSourceByKey(sourceKey);
        } catch (Exception e) {
            log.error("Source is not found by key: {}", sourceKey);
        }
        if (source == null) {
            // Only global admin can delete configurations for sources that can't be found
            if (!isGlobalAdmin(user)) {
                log.debug("User[{}] is not global admin", user);
                result = false;
            }
        } else if (!isSourceAdmin(source, user)) {
            log.warn("User[{}] does not have permissions to delete source {}", user, sourceKey);
            result = false;
        }

        return result;
    }

    @Override
    public boolean hasSourceWritePermissions(String sourceKey, User user) {

        log.debug("Checking write permissions for the source {} for user {}", sourceKey, user);

        // Unlike the read and delete variants, exceptions from this lookup are not caught and
        // reach the caller.
        var source = getSourceByKey(sourceKey);

        if (source == null) {
            // A missing source is reported as an error rather than a plain denial.
            throw new DetailedException("Source is not found by key: " + sourceKey, Arrays.asList(new DetailedException.ErrorHolder("Source is not found by key: " + sourceKey, "sources")));
        }

        boolean result = isSourceAdmin(source, user);

        log.debug("User[{}] has permissions to write the source {}: {}", user, sourceKey, result);

        return result;
    }

    @Override
    public boolean hasSourceReadPermissions(String sourceKey, User user) {

        log.debug("Checking read permissions for the source {} for user {}", sourceKey, user);
        Object source = null;
        var result = true;
        try {
            // requireNonNull turns a null lookup into an exception, so null and failed lookups
            // share the catch branch below.
            source = Objects.requireNonNull(getSourceByKey(sourceKey));
        } catch (Exception e) {
            log.error("Source is not found by key: {}", sourceKey);
            // Only global admin can read sources that can't be found
            if (!isGlobalAdmin(user)) {
                log.debug("User[{}] is not global admin", user);
                // 1. Check global permissions
                result = false;
            }
        }

        // Found sources need isSourceAdmin even for reading; isGlobalAdmin is not consulted at
        // this step.
        if (source != null && !isSourceAdmin(source, user)) {
            log.warn("User[{}] does not have permissions to read the source {}", user, sourceKey);
            result = false;
        }

        return result;
    }
}
