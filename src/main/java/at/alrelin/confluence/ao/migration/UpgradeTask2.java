/*
 * Upgrades the ActiveObjects model to version 2 by moving settings from SAL global plugin settings
 * into PluginSettingEntity rows. Those settings were kept under keys prefixed with an earlier
 * class name. upgrade first migrates the entity table, then reads the legacy values through
 * getSettings into a Config holder. It stops if the API key, the server URL and both space lists
 * are all blank or empty. Otherwise it saves a GitLabConfiguration holding the connection fields,
 * plus a GlobalSettings holding the timeout and space lists, reusing any stored GlobalSettings.
 */
package at.alrelin.confluence.ao.migration;

import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.TokenType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UpgradeTask2 implements ActiveObjectsUpgradeTask {

    /**
     * Prefix for every legacy key; the API key, for example, is read from PREVIOUS_CLASS_NAME +
     * ".apikey".
     */
    public static final String PREVIOUS_CLASS_NAME = "at.alrelin.confluence.resources.ConfigResource$Config";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;

    @Inject
    public UpgradeTask2(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                        @ComponentImport TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Public and static so legacy values can be read without an upgrade task instance. Absent
     * entries keep the Config field defaults.
     */
    public static Config getSettings(PluginSettingsFactory pluginSettingsFactory) {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

        Config config = new Config();
        String apiKey = (String) settings.get(PREVIOUS_CLASS_NAME + "." + Config.FIELD_APIKEY);
        if (apiKey != null)
            config.setApiKey(apiKey);

        String serverUrl = (String) settings.get(PREVIOUS_CLASS_NAME + "." + Config.FIELD_SERVERURL);
        if (serverUrl != null)
            config.setServerUrl(serverUrl);
        String tokenType = (String) settings.get(PREVIOUS_CLASS_NAME + "." + Config.FIELD_TOKEN_TYPE);
        // A blank token type means PRIVATE_TOKEN. A non-blank value that names no enum constant
        // makes valueOf throw, and getSettings does not catch it; the host type below behaves the
        // same way.
        config.setTokenType(StringUtils.isBlank(tokenType) ? TokenType.PRIVATE_TOKEN : TokenType.valueOf(tokenType));
        String hostType = (String) settings.get(PREVIOUS_CLASS_NAME + "." + Config.FIELD_HOST_TYPE);
        config.setHostType(StringUtils.isBlank(hostType) ? GitlabConnection.HostType.SERVER : GitlabConnection.HostType.valueOf(hostType));
        String requestTimeout = (String) settings.get(PREVIOUS_CLASS_NAME + "." + Config.FIELD_REQUEST_TIMEOUT);
        // A blank timeout falls back to the default, and so does one that fails to parse, such as
        // "abc".
        if (StringUtils.isNotBlank(requestTimeout)) {
            try {
                config.setRequestTimeout(Integer.parseInt(requestTimeout));
            } catch (Exception e) {
                config.setRequestTimeout(GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS);
            }
        } else {
            config.setRequestTimeout(GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS);
        }
        List<String> allowedSpaces = getListSetting(settings, Config.ALLOWED_SPACES);
        config.setAllowedSpaces(allowedSpaces);
        List<String> forbiddenSpaces = getListSetting(settings, Config.FORBIDDEN_SPACES);
        config.setForbiddenSpaces(forbiddenSpaces);

        return config;
    }

    /**
     * Splits a comma-separated legacy value and drops blank parts. Entries are not trimmed.
     * Collecting through a Set removes duplicates, so "A,,B,A" yields A and B once each, in set
     * iteration order. A blank or absent setting gives an empty list.
     */
    private static List<String> getListSetting(PluginSettings settings, String key) {
        List<String> result = new ArrayList<>();
        String setting = (String) settings.get(PREVIOUS_CLASS_NAME + "." + key);
        if (StringUtils.isNotBlank(setting)) {
            result.addAll(Arrays.stream(setting.split(",")).filter(s -> StringUtils.isNoneBlank(s))
                    .collect(Collectors.toSet()));
        }
        return result;
    }

    @Override
    public ModelVersion getModelVersion() {
        // Version 2 of the model; this task handles the step to that version.
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        log.info("Migrating to AO layer");
        try {
            // A failure here is logged and swallowed, so the settings copy below still runs.
            activeObjects.migrate(PluginSettingEntity.class);
        } catch (Throwable e) {
            log.error("Error migrating AO tables:: ", e);
        }

        Config oldConfig = getSettings(pluginSettingsFactory);
        // Token type, host type and timeout always carry defaults, so only these four fields
        // decide whether any real legacy data exists.
        if (StringUtils.isBlank(oldConfig.getApiKey()) &&
                StringUtils.isBlank(oldConfig.getServerUrl()) &&
                CollectionUtils.isEmpty(oldConfig.getAllowedSpaces()) &&
                CollectionUtils.isEmpty(oldConfig.getForbiddenSpaces())) {
            log.info("Nothing to migrate");
            return;
        }
        // The empty body makes an anonymous subclass of the base repository. It is built on the
        // ActiveObjects handle passed to upgrade rather than on an injected repository.
        AbstractPluginRepository<PluginSettingEntity> repository = new AbstractPluginRepository<>(activeObjects, transactionTemplate) {
        };
        GitLabConfiguration configuration = new GitLabConfiguration();
        configuration.setApiKey(oldConfig.getApiKey());
        configuration.setServerUrl(oldConfig.getServerUrl());
        configuration.setHostType(oldConfig.getHostType());

        // Reusing a stored GlobalSettings keeps whatever it already holds apart from the three
        // fields overwritten below.
        var globalSettings = repository.getByKey(GitLabConfiguration.ALL_SPACES, GlobalSettings.class);
        globalSettings = globalSettings != null ? globalSettings : new GlobalSettings();
        globalSettings.setRequestTimeout(oldConfig.getRequestTimeout());
        globalSettings.setAllowedSpaces(oldConfig.getAllowedSpaces());
        globalSettings.setForbiddenSpaces(oldConfig.getForbiddenSpaces());
        // Both saves share one try block. If the configuration save throws, the global settings
        // are not saved. The error is logged and not rethrown, so the upgrade itself does not
        // fail.
        try {
            repository.save(configuration);
            repository.save(globalSettings);
            log.info("Migration to new DB schema has finished");
        } catch (Exception e) {
            log.error("Migration failed", e);
        }
    }

    /**
     * Plain holder for the legacy values. Its defaults match the fallbacks used in getSettings.
     */
    @Getter
    @Setter
    public static class Config {

        public static final String FIELD_APIKEY = "apikey";
        public static final String FIELD_SERVERURL = "serverurl";
        public static final String FIELD_TOKEN_TYPE = "tokentype";
        public static final String FIELD_HOST_TYPE = "hosttype";
        public static final String FIELD_REQUEST_TIMEOUT = "requesttimeout";

        public static final String ALLOWED_SPACES = "allowedSpaces";
        public static final String FORBIDDEN_SPACES = "forbiddenSpaces";

        private String apiKey;
        private String serverUrl;
        private TokenType tokenType = TokenType.PRIVATE_TOKEN;
        private GitlabConnection.HostType hostType = GitlabConnection.HostType.SERVER;
        private int requestTimeout = GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS;

        private List<String> allowedSpaces = new ArrayList<>();
        private List<String> forbiddenSpaces = new ArrayList<>();
    }
}
