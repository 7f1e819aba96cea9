/*
 * Upgrades to model version 3 by copying the timeout, the space lists and the autoconversion flag
 * out of a global GitLabConfiguration row whose JSON still contains them. These values are stored
 * as a GlobalSettings. It parses that JSON into a map and rebuilds the settings with lenient
 * readers that accept typed or string values. The result is saved with the id of any existing
 * global settings. All failures are logged, not thrown.
 */
package at.alrelin.confluence.ao.migration;

import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UpgradeTask3 implements ActiveObjectsUpgradeTask {

    private final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
    private final TransactionTemplate transactionTemplate;

    @Autowired
    public UpgradeTask3(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        // Matches configuration rows tagged ALL_SPACES whose content contains the text
        // requestTimeout anywhere. limit(1) means only the first match is migrated.
        Query query = Query.select().where("TYPE = ? AND TAG = ? AND CONTENT LIKE '%requestTimeout%'", new Object[] { GitLabConfiguration.TYPE, GitLabConfiguration.ALL_SPACES }).limit(1);
        var pluginSettingEntities = activeObjects.find(PluginSettingEntity.class, query);
        if (pluginSettingEntities == null || pluginSettingEntities.length == 0) {
            log.info("No configurations found for migration, skipping upgrade task {}", getModelVersion());
            return;
        }

        try {
            // Reading into a raw Map lets the older fields be read even though the current model
            // types may not hold them. Jackson gives small JSON integers as Integer, strings as
            // String and arrays as List.
            Map<String, Object> map = objectMapper.readValue(pluginSettingEntities[0].getContent(), Map.class);
            GlobalSettings globalSettings = new GlobalSettings();
            globalSettings.setRequestTimeout(getRequestTimeout(map));
            globalSettings.setAllowedSpaces(getSpaces(map, "allowedSpaces"));
            globalSettings.setForbiddenSpaces(getSpaces(map, "forbiddenSpaces"));
            globalSettings.setAutoconversionEnabled(getAutoconversionEnabled(map));

            AbstractPluginRepository<PluginSettingEntity> repository = new AbstractPluginRepository<PluginSettingEntity>(activeObjects, transactionTemplate) {};
            GlobalSettings existingSettings = repository.getByKey(GitLabConfiguration.ALL_SPACES, GlobalSettings.class);
            // Carrying over the stored id gives the saved object the same id as the existing
            // global settings entry. Otherwise the new object keeps its default id.
            if (existingSettings != null) {
                globalSettings.setId(existingSettings.getId());
            }
            repository.save(globalSettings);
            log.info("Migration to new DB schema {} has finished", getModelVersion());
        } catch (Exception e) {
            log.error("Migration failed", e);
        }
    }

    /**
     * A JSON array is returned as it is. A string such as "A,B" is split into A and B, with no
     * trimming or blank filtering. An absent value or any other type gives an empty list.
     */
    private List<String> getSpaces(Map<String, Object> map, String name) {
        Object value = map.get(name);
        if (value instanceof List) {
            return (List<String>) value;
        } else if (value instanceof String) {
            String[] spaces = ((String) value).split(",");
            return Arrays.asList(spaces);
        }
        return Collections.emptyList();
    }

    /**
     * Accepts a JSON boolean, or a string parsed case-insensitively, so "TRUE" gives true.
     * Anything else, including an absent value, gives false.
     */
    private boolean getAutoconversionEnabled(Map<String, Object> map) {
        Object value = map.get("autoconversionEnabled");
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * An Integer is used directly. A string such as "30" is parsed to 30, while "x" logs a warning
     * and gives the default. Other types, such as a Long or Double from a large or decimal JSON
     * number, also give the default.
     */
    private int getRequestTimeout(Map<String, Object> map) {
        Object value = map.get("requestTimeout");
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                log.warn("Invalid request timeout value: {}", value);
                return GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS; // Default value
            }
        }
        return GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS;
    }

}
