/*
 * Base service for stored webhook URL configurations that other configurations point to by id. It
 * registers itself as the destination validator on its own helper and on the helper of every given
 * configuration service, so their destinations are checked against the global URL management
 * settings. Deleting a URL, or saving it as disabled, disables every enabled configuration in
 * those services that references it by id. Lookup methods filter by admin level, source and owner
 * and return nothing when URL management is forbidden for the caller. testUrl sends a
 * subclass-built payload to a raw or stored URL.
 */
package com.velnezo.service.impl;

import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.SendPayloadTask;
import com.velnezo.component.ValidationHelper;
import com.velnezo.exception.DetailedException;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.model.AbstractUrlConfiguration;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.DestinationHolder;
import com.velnezo.model.UrlManagement;
import com.velnezo.model.UrlTestResponse;
import com.velnezo.model.User;
import com.velnezo.service.ConfigurationService;
import com.velnezo.service.DestinationValidator;
import com.velnezo.service.OperationListener;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public abstract class AbstractUrlConfigurationService<T extends AbstractUrlConfiguration<?>, K extends BaseDestination> extends AbstractConfigurationService<T> implements ConfigurationService<T>, DestinationValidator<K> {
    /**
     * Source of the UrlManagement settings (enabled flag, managed-only mode, excluded users and
     * sources) read on every check.
     */
    protected final AbstractGlobalSettingsService<? extends AbstractGlobalSettings> globalSettingsService;

    /**
     * Services whose entities may hold destinations pointing at a URL configuration; they are
     * scanned when a URL is deleted or disabled.
     */
    protected final List<ConfigurationService<? extends PluginEntity>> configurationServices;

    public AbstractUrlConfigurationService(PluginRepository pluginRepository, List<OperationListener> operationListeners, ValidationHelper validationHelper, AbstractGlobalSettingsService<? extends AbstractGlobalSettings> globalSettingsService, List<ConfigurationService<? extends PluginEntity>> configurationServices) {
        super(pluginRepository, operationListeners, validationHelper);
        this.globalSettingsService = globalSettingsService;
        this.configurationServices = configurationServices;
        // Only services that are AbstractConfigurationService expose a helper; others are skipped,
        // as are those whose helper is null.
        configurationServices.forEach(service -> {
            if (service instanceof AbstractConfigurationService) {
                ValidationHelper helper = ((AbstractConfigurationService) service).getValidationHelper();
                if (helper != null) {
                    helper.setDestinationValidator(this);
                }
            }
        });
        validationHelper.setDestinationValidator(this);
    }

    @Override
    public T delete(int id, boolean checkPermissions) {
        // The entity is loaded, with permission check, before deletion so its id is still
        // available for finding dependent configurations.
        T urlConfiguration = super.get(id, checkPermissions);

        disableConfigurations(urlConfiguration);

        return super.delete(id, checkPermissions);
    }


    @Override
    public T save(T urlConfiguration, boolean checkPermissions) {
        // Dependents are only disabled when the stored result is disabled; saving an enabled URL
        // leaves them untouched.
        urlConfiguration = super.save(urlConfiguration, checkPermissions);
        if (!urlConfiguration.isEnabled()) {
            disableConfigurations(urlConfiguration);
        }
        return urlConfiguration;
    }

    @Override
    protected void validate(T configuration) {
        super.validate(configuration);

        // Unlike validateDestination, a null global settings object is not handled here.
        AbstractGlobalSettings globalSettings = globalSettingsService.get(false);
        UrlManagement urlManagement = Optional.ofNullable(globalSettings.getUrlManagement()).orElse(new UrlManagement());

        // Creating or changing a URL configuration is refused outright while URL management is
        // off, before any other check.
        if (!urlManagement.isEnabled()) {
            throw new RuntimeException("Url management is disabled");
        } else {
            urlManagement.validateUrl(configuration.getUrl());
        }

        if (isNotEmpty(configuration.getSourceKeys())) {
            configuration.getSourceKeys().forEach(sourceKey -> {
                // Blank keys are skipped; a non-blank key must be the global key or resolve to a
                // known source.
                if (isNotBlank(sourceKey)
                        && !validationHelper.isGlobalSourceKey(sourceKey)
                        && validationHelper.getSourceByKey(sourceKey) == null) {
                    throw new IllegalArgumentException("Source is not found by key: " + sourceKey);
                }
            });
        }

        // Exclusion lists only apply when not in managed-only mode. For example, excluded sources
        // [A, B] and configuration sources [B, C] intersect in [B], so the save fails.
        if (!urlManagement.isOnlyManagedUrls()) {
            if (isNotEmpty(urlManagement.getExcludedSources())) {
                Collection intersection = CollectionUtils.intersection(urlManagement.getExcludedSources(), configuration.getSourceKeys());
                if (!intersection.isEmpty()) {
                    throw new IllegalArgumentException("URL management is forbidden for sources: " + intersection);
                }
            }
            // Users are compared by user key, so two User objects with the same key count as the
            // same user.
            if (isNotEmpty(urlManagement.getExcludedUsers()) && isNotEmpty(configuration.getUsers())) {
                List<String> configurationUserKeys = configuration.getUsers().stream().map(User::getUserKey).collect(Collectors.toList());
                List<String> excludedUserKeys = urlManagement.getExcludedUsers().stream().map(User::getUserKey).collect(Collectors.toList());

                Collection intersection = CollectionUtils.intersection(excludedUserKeys, configurationUserKeys);
                if (!intersection.isEmpty()) {
                    throw new IllegalArgumentException("URL management is forbidden for users: " + intersection);
                }
            }
        }
    }

    /**
     * A holder is disabled only if it is enabled and has at least one destination whose urlId
     * equals this URL's id while useUrl is false; destinations carrying a raw URL are ignored.
     * Each match is saved through its own service without permission checks, so the change is
     * stored even when the caller couldn't edit it.
     */
    protected void disableConfigurations(T urlConfiguration) {
        if (urlConfiguration == null) {
            return;
        }
        configurationServices.forEach(configurationService ->
                configurationService.getAll(false).stream()
                        .filter(entity -> entity instanceof DestinationHolder)
                        .map(entity -> (DestinationHolder<?>) entity)
                        .filter(DestinationHolder::isEnabled)
                        .filter(x -> !CollectionUtils.isEmpty(x.getDestinations()))
                        .filter(x -> x.getDestinations().stream().anyMatch(o -> urlConfiguration.getId().equals(o.getUrlId()) && !o.isUseUrl()))
                        .forEach(x -> {
                            log.warn("Url configuration is being removed. Disabling configuration: type: {} id: {}, name: {}", x.getClass().getName(), ((PluginEntity) x).getId(), x.getName());
                            x.setEnabled(false);
                            configurationService.save(castConfiguration(x), false);
                        })
        );
    }

    /**
     * Unchecked cast to the service's entity type; the method-level T shadows the class's T.
     */
    protected <T extends PluginEntity> T castConfiguration(DestinationHolder<?> config) {
        return (T) config;
    }

    /**
     * A destination with a urlId and useUrl false takes the URL from the stored configuration,
     * looked up without permission check; otherwise its own url is used. A missing configuration
     * is only logged, and null or blank results become an empty string, never null.
     */
    public String resolveUrl(BaseDestination destination) {
        String url = null;
        if (destination.getUrlId() != null && !destination.isUseUrl()) {
            T urlConfiguration = get(destination.getUrlId(), false);
            if (urlConfiguration == null) {
                log.error("Webhook URL is not found by id: {}", destination.getUrlId());
            } else {
                url = urlConfiguration.getUrl();
            }
        } else {
            url = destination.getUrl();
        }
        return isBlank(url) ? "" : url;
    }

    @Override
    public void validateDestination(K destination, List<String> sourceKeys, PluginEntity configuration) {
        if (destination == null) {
            throw new DetailedException("Destination is null", "destination");
        }
        AbstractGlobalSettings globalSettings = globalSettingsService.get(false);
        // Missing settings or missing UrlManagement fall back to a default UrlManagement, whose
        // flags decide the checks below.
        UrlManagement urlManagement = Optional.ofNullable(globalSettings == null ? null : globalSettings.getUrlManagement())
                .orElse(new UrlManagement());
        // Rules by mode: management off allows only raw URLs; managed-only mode allows only stored
        // URLs; otherwise both are allowed, but stored URLs pass the exclusion checks below.
        if (!urlManagement.isEnabled() && !destination.isUseUrl()) {
            throw new DetailedException("Url management is disabled", "destinations.useUrl");
        }
        if (urlManagement.isEnabled() && urlManagement.isOnlyManagedUrls() && destination.isUseUrl()) {
            throw new DetailedException("Only predefined URLs can be used", "destinations.useUrl");
        }
        if (urlManagement.isEnabled() && !destination.isUseUrl()) {
            if (!urlManagement.isOnlyManagedUrls()) {
                // check user
                User user = validationHelper.getCurrentUser();

                // The check is on the current user, not on the configuration's owner.
                if (isNotEmpty(urlManagement.getExcludedUsers())) {
                    List<String> excludedUserKeys = urlManagement.getExcludedUsers().stream().map(User::getUserKey).collect(Collectors.toList());
                    if (excludedUserKeys.contains(user.getUserKey())) {
                        throw new IllegalArgumentException("Url management is forbidden for user: " + user.getUserKey());
                    }
                }

                if (isNotEmpty(urlManagement.getExcludedSources()) && isNotEmpty(sourceKeys)) {
                    Collection intersection = CollectionUtils.intersection(urlManagement.getExcludedSources(), sourceKeys);
                    if (!intersection.isEmpty()) {
                        throw new DetailedException("URL management is forbidden for sources: " + intersection, "sources");
                    }
                }
            }

            // check url id
            if (destination.getUrlId() == null) {
                throw new DetailedException("URL Id is not set", "destinations.urlId");
            } else {
                // Any failure of the lookup, including the not-found exception thrown inside this
                // try, ends as the DetailedException in the catch, so callers always see the
                // destinations.urlId field.
                try {
                    if (get(destination.getUrlId(), false) == null) {
                        throw new DetailedException("URL configuration is not found by id: " + destination.getUrlId(), "destinations.urlId");
                    }
                } catch (Exception e) {
                    throw new DetailedException("URL configuration can not found by id: " + destination.getUrlId(), "destinations.urlId");
                }
            }
        }

        // Raw URLs are checked against UrlManagement.validateUrl in every mode, including when
        // management is disabled.
        if (destination.isUseUrl()) {
            String url = destination.getUrl();
            urlManagement.validateUrl(url);
        }
    }


    /**
     * Blank or global source key needs global admin; any other key needs admin on that source.
     * Permissions are checked before the forbidden test, so a caller without rights gets an
     * exception rather than an empty list.
     */
    public List<T> getConfigurationsForSettings(String sourceKey) {
        log.debug("Get URL configurations for settings, source {}", sourceKey);
        User user = validationHelper.getCurrentUser();
        if (StringUtils.isBlank(sourceKey) || validationHelper.isGlobalSourceKey(sourceKey)) {
            if (!validationHelper.isGlobalAdmin(user)) {
                log.error("User[key={}}] is not global admin", user.getUserKey());
                throw new IllegalArgumentException("User doesn't have permissions");
            }
        } else {
            if (!validationHelper.isSourceAdmin(validationHelper.getSourceByKey(sourceKey), user)) {
                throw new IllegalArgumentException("User doesn't have permissions");
            }
        }

        // Source exclusion is not applied here (null source key); only user exclusion and the
        // enabled flag count.
        if (isUrlManagementForbidden(user.getUserKey(), null)) {
            return Collections.emptyList();
        } else {
            List<T> configurations = getAll(true);

            // With a blank key every stored configuration is returned to the global admin;
            // otherwise only those at the level of that source.
            if (StringUtils.isNotBlank(sourceKey)) {
                configurations = configurations.stream()
                        .filter(urlConfiguration -> validationHelper.isSourceLevel(urlConfiguration, sourceKey))
                        .collect(Collectors.toList());
            }
            log.debug("URL configurations for settings count: {}", configurations.size());
            return enhanceConfigurations(configurations, true);
        }
    }

    /**
     * A null or empty key falls back to the logged-in user; a blank but non-empty key is used as
     * it stands.
     */
    public List<T> getPersonalConfigurations(String userKey) {
        if (StringUtils.isEmpty(userKey)) {
            log.debug("User key is not set, user logged user");
            User user = validationHelper.getCurrentUser();
            userKey = user.getUserKey();
        }
        log.debug("Get personal URL configuration for user: {}", userKey);

        if (isUrlManagementForbidden(userKey, null)) {
            return Collections.emptyList();
        } else {
            List<T> configurations = getAll(true);

            // Copied into an effectively final variable so the lambda below can capture it after
            // userKey was reassigned.
            String finalUserKey = userKey;
            configurations = configurations.stream()
                    .filter(validationHelper::isPersonalLevel)
                    .filter(c -> c.getOwner() != null && finalUserKey.equals(c.getOwner().getUserKey()))
                    .collect(Collectors.toList());

            log.debug("Personal URL configurations count: {}", configurations.size());
            return enhanceConfigurations(configurations, true);
        }

    }

    /**
     * Unlike the settings lookup, this one does not throw for missing rights: a forbidden user or
     * source, or no read permission on a non-blank source, gives an empty list.
     */
    public List<T> getConfigurationsForSuggestion(String sourceKey) {
        User user = validationHelper.getCurrentUser();
        log.debug("Get URL configuration for suggestion, source {}, user: {}", sourceKey, user.getUserKey());

        if (isUrlManagementForbidden(user.getUserKey(), sourceKey)) {
            return Collections.emptyList();
        }

        if (StringUtils.isNotBlank(sourceKey)) {
            if (!validationHelper.hasSourceReadPermissions(sourceKey, user)) {
                return Collections.emptyList();
            }
        }

        List<T> configurations = getAll(true);

        // Global admins see every configuration. Others see those at the level of the given
        // source, and personal ones only when they own them.
        if (!validationHelper.isGlobalAdmin(user)) {
            configurations = configurations.stream()
                    .filter(urlConfiguration -> validationHelper.isSourceLevel(urlConfiguration, sourceKey))
                    .filter(urlConfiguration -> !validationHelper.isPersonalLevel(urlConfiguration) || validationHelper.isOwner(urlConfiguration, user))
                    .collect(Collectors.toList());
        }
        log.debug("URL configurations for suggestion count: {}", configurations.size());
        return enhanceConfigurations(configurations, true);
    }

    /**
     * Every failure becomes a FAILED UrlTestResponse instead of an exception: forbidden user,
     * missing input, failed validation or lookup, and failed sending.
     */
    public UrlTestResponse testUrl(BaseDestination urlTestHolder, boolean showDetails) {
        User user = validationHelper.getCurrentUser();
        log.warn("Test URL is called by user: '{}'", user.getDisplayName());

        if (isUrlManagementForbidden(user.getUserKey(), null)) {
            return new UrlTestResponse(UrlTestResponse.Status.FAILED, "URL Management is forbidden");
        }

        if (urlTestHolder == null) {
            return new UrlTestResponse(UrlTestResponse.Status.FAILED, "Nothing to test");
        }
        if (urlTestHolder.isUseUrl() && isBlank(urlTestHolder.getUrl())) {
            return new UrlTestResponse(UrlTestResponse.Status.FAILED, "URL is not specified");
        }
        // A urlId of 0 is treated the same as a missing one.
        if (!urlTestHolder.isUseUrl() && (urlTestHolder.getUrlId() == null || urlTestHolder.getUrlId() == 0)) {
            return new UrlTestResponse(UrlTestResponse.Status.FAILED, "URL id is not specified");
        }

        try {
            // A raw URL is checked with the full destination rules, with no sources and no
            // configuration; a stored URL only has to be readable by the caller, since get runs
            // with permission check.
            if (urlTestHolder.isUseUrl()) {
                validateDestination((K) urlTestHolder, Collections.emptyList(), null);
            } else {
                get(urlTestHolder.getUrlId(), true);
            }
            log.debug("Test URL: {}", urlTestHolder.getUrl());
            String payload = createTestPayload();

            log.debug("Payload: {}", payload);
            Integer responseCode = null;
            String url = null;
            try {
                url = resolveUrl(urlTestHolder);
                responseCode = new SendPayloadTask(payload, url).sendMessage(true, SendPayloadTask.Method.POST);

                // Codes from 300 up count as failure: 204 passes, while 302 or 500 is thrown into
                // the catch below.
                if (responseCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    throw new RuntimeException("Unexpected response code: " + responseCode);
                } else {
                    return new UrlTestResponse(UrlTestResponse.Status.SUCCESS, null, null);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);

                // With details, the response carries the status code (null if sending failed
                // before a response), the message and a curl command rebuilding the request from
                // the resolved URL and payload.
                if (showDetails) {
                    String command = String.format("curl -X POST '%s' -d '%s'", url, payload);
                    return new UrlTestResponse(UrlTestResponse.Status.FAILED, responseCode, e.getMessage(), command);
                } else {
                    return new UrlTestResponse(UrlTestResponse.Status.FAILED, "Test failed");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new UrlTestResponse(UrlTestResponse.Status.FAILED, e.getMessage());
        }
    }

    /**
     * Subclasses supply the body that testUrl POSTs.
     */
    protected abstract String createTestPayload();

    /**
     * Returns true when management is off, or when the user key or a non-global source key is
     * excluded. Managed-only mode returns false without looking at the exclusion lists, because
     * only stored URLs are possible there. For example, with excludedUsers [u1], a call for u1 and
     * no source returns true, while u2 returns false.
     */
    protected boolean isUrlManagementForbidden(String userKey, String sourceKey) {
        AbstractGlobalSettings globalSettings = globalSettingsService.get(false);
        UrlManagement urlManagement = Optional.ofNullable(globalSettings.getUrlManagement()).orElse(new UrlManagement());

        if (!urlManagement.isEnabled()) {
            log.warn("Url management is disabled");
            return true;
        } else if (urlManagement.isOnlyManagedUrls()) {
            log.warn("Only Url management is allowed");
            return false;
        } else {
            // check user
            if (isNotEmpty(urlManagement.getExcludedUsers()) && isNotBlank(userKey)) {
                List<String> excludedUserKeys = urlManagement.getExcludedUsers().stream().map(User::getUserKey).collect(Collectors.toList());
                if (excludedUserKeys.contains(userKey)) {
                    log.warn("Url management is forbidden for user: " + userKey);
                    return true;
                }
            }

            // check source
            if (isNotEmpty(urlManagement.getExcludedSources()) && isNotBlank(sourceKey) && !validationHelper.isGlobalSourceKey(sourceKey)) {
                // Sources are matched by key with contains, while users above are matched through
                // their user keys.
                if (urlManagement.getExcludedSources().contains(sourceKey)) {
                    log.warn("URL management is forbidden for source: " + sourceKey);
                    return true;
                }
            }

            log.debug("URL management is allowed for user: {} and source: {}", userKey, sourceKey);
        }
        return false;
    }

}
