/*
 * Tests the upgrade tasks that move settings from older model versions into plugin setting
 * records. Each test fills a named in-memory database at a chosen model version before starting
 * the host on it, then checks what startup left behind: the migrated global connection and global
 * settings, read through the REST endpoint or the configuration manager, and the number of stored
 * records. A restart on the same database checks that the migration runs only once.
 */
package at.alrelin.confluence.ao.migration;

import at.alrelin.confluence.HostTestSupport;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.model.GlobalSettings;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.PluginSettingEntity;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.java.ao.Query;

import org.junit.jupiter.api.Test;

import stubs.host.H2ActiveObjects;
import stubs.host.H2PluginSettingsFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationsTest extends HostTestSupport {
    /**
     * Used as the TAG of both model-version-2 records and as the KEY of the global settings
     * record.
     */
    private static final String GLOBAL = "05f11044-da77-41a8-ac66-a9388ffd0925";

    // A named in-memory database at the given model version, filled before the host starts on it
    private static String database(int modelVersion, Consumer<H2ActiveObjects> data) throws Exception {
        String url = memoryDatabase();
        H2ActiveObjects ao = new H2ActiveObjects(url);
        ao.setModelVersion(modelVersion);
        data.accept(ao);
        // The data outlives this close because of DB_CLOSE_DELAY=-1 in the URL, so the host finds
        // it when it opens the same URL.
        ao.getConnection().close();
        return url;
    }

    private static Consumer<H2ActiveObjects> legacy(String... keysAndValues) {
        return ao -> {
            PluginSettings settings = new H2PluginSettingsFactory(ao).createGlobalSettings();
            // Arguments are key/value pairs and their count must be even; each key is stored under
            // the old class name prefix the upgrade task reads.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                settings.put(UpgradeTask2.PREVIOUS_CLASS_NAME + "." + keysAndValues[i], keysAndValues[i + 1]);
            }
        };
    }

    private JsonNode effective() throws Exception {
        return new ObjectMapper().readTree(http("GET", "/rest/gitlab/1.0/config/effective", "admin", null).body());
    }

    private static Set<String> texts(JsonNode array) {
        // Order and repeats are dropped, so the checks compare sets.
        return new ObjectMapper().convertValue(array, Set.class);
    }

    @Test
    void legacySettingsBecomeTheGlobalConnectionAndSettingsOnce() throws Exception {
        String url = database(1, legacy("apikey", "legacy-key", "serverurl", "https://gitlab.example.com",
                "hosttype", "CLOUD", "requesttimeout", "45", "allowedSpaces", "DS,DEV,,DS", "forbiddenSpaces", "HR"));
        startHost(url).startHttp(0);
        assertTrue(host.getScheduler().getScheduledJobs().isEmpty(), "no statistics URL, so no statistics job");
        assertLegacySettingsMigrated();
        signIn("admin");
        assertEquals("legacy-key", bean(ConfigurationManager.class).getGlobalConfiguration().getApiKey());

        // Restarting on the same database must not migrate again: the same single connection and
        // settings are expected, so the record count stays at two.
        host.stop();
        startHost(url).startHttp(0);
        assertLegacySettingsMigrated();
    }

    private void assertLegacySettingsMigrated() throws Exception {
        JsonNode effective = effective();
        assertEquals(1, effective.get("configurations").size());
        JsonNode connection = effective.get("configurations").get(0);
        assertEquals("GLOBAL", connection.get("level").asText());
        assertEquals("https://gitlab.example.com", connection.get("serverUrl").asText());
        assertEquals("CLOUD", connection.get("hostType").asText());
        JsonNode settings = effective.get("globalSettings");
        assertEquals(45, settings.get("requestTimeout").asInt());
        assertEquals(Set.of("DS", "DEV"), texts(settings.get("allowedSpaces")));
        assertEquals(Set.of("HR"), texts(settings.get("forbiddenSpaces")));
        assertTrue(settings.get("autoconversionEnabled").asBoolean(), "UpgradeTask3 leaves the migrated settings alone");
        assertEquals(2, host.getActiveObjects().count(PluginSettingEntity.class), "one connection, one global settings");
    }

    @Test
    void legacyKeyWithoutServerUrlIsListedAmongTheEffectiveConnections() throws Exception {
        startHost(database(1, legacy("apikey", "legacy-key"))).startHttp(0);
        HttpResponse<String> response = http("GET", "/rest/gitlab/1.0/config/effective", "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        // A key without a URL still yields a connection whose serverUrl is JSON null, and the
        // request succeeds with 200.
        assertTrue(new ObjectMapper().readTree(response.body()).get("configurations").get(0).path("serverUrl").isNull());
    }

    @Test
    void withoutLegacyKeyUrlOrSpacesNothingIsWritten() throws Exception {
        // Token type, host type and timeout alone give nothing to migrate.
        startHost(database(0, legacy("tokentype", "PRIVATE_TOKEN", "hosttype", "SERVER", "requesttimeout", "45")));
        assertEquals(0, host.getActiveObjects().count(PluginSettingEntity.class));
        // The model version still advances to 3 although no record was written.
        assertEquals(3, host.getActiveObjects().getModelVersion());
    }

    @Test
    void globalConnectionOfModelVersion2GivesItsSettingsToTheGlobalSettings() throws Exception {
        // requestTimeout and allowedSpaces are strings here while forbiddenSpaces is an array;
        // both forms are read.
        String connection = "{\"title\":\"GitLab Connection\",\"enabled\":true,\"level\":\"GLOBAL\",\"apiKey\":\"k\","
                + "\"serverUrl\":\"https://gitlab.example.com\",\"hostType\":\"SERVER\",\"requestTimeout\":\"20\","
                + "\"allowedSpaces\":\"DS,DEV\",\"forbiddenSpaces\":[\"HR\"],\"autoconversionEnabled\":false}";
        // The existing global settings record (timeout 99, space MKT) gives way to the
        // connection's values: timeout 20, spaces DS and DEV, forbidden HR, autoconversion off.
        startHost(database(2, ao -> {
            ao.create(PluginSettingEntity.class, Map.of("KEY", UUID.randomUUID().toString(), "TYPE", "GITLAB_CONFIGURATION",
                    "TAG", GLOBAL, "CONTENT", connection));
            ao.create(PluginSettingEntity.class, Map.of("KEY", GLOBAL, "TYPE", "GLOBAL_SETTINGS", "TAG", GLOBAL,
                    "CONTENT", "{\"requestTimeout\":99,\"allowedSpaces\":[\"MKT\"]}"));
        }));

        signIn("admin");
        ConfigurationManager manager = bean(ConfigurationManager.class);
        GlobalSettings settings = manager.getGlobalSettings();
        assertEquals(20, settings.getRequestTimeout());
        assertEquals(Set.of("DS", "DEV"), Set.copyOf(settings.getAllowedSpaces()));
        assertEquals(Set.of("HR"), Set.copyOf(settings.getForbiddenSpaces()));
        assertFalse(settings.isAutoconversionEnabled());
        // Only one global settings record remains after the migration, not two.
        assertEquals(1, host.getActiveObjects().count(PluginSettingEntity.class, Query.select().where("TYPE = ?", "GLOBAL_SETTINGS")));
        assertEquals("https://gitlab.example.com", manager.getGlobalConfiguration().getServerUrl());
    }
}
