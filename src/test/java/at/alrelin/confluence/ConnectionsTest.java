/*
 * Integration tests of GitLab connection storage and global settings, each run on a fresh
 * in-memory host. They check that a personal connection overrides the global one only for its
 * owner, and that plain users may save only their own personal connections. They also check that a
 * duplicate server URL on one level is refused, that a masked API key keeps the stored key, and
 * that invalid or key-clashing records are rejected and not stored. signIn switches the current
 * user, so the order of calls in each test decides who owns or sees each record.
 */
package at.alrelin.confluence;

import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.service.GitLabConfigurationService;
import at.alrelin.confluence.service.GlobalSettingsService;

import com.velnezo.model.AppVersion;
import com.velnezo.service.impl.AppVersionService;

import jakarta.validation.ConstraintViolationException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionsTest extends HostTestSupport {
    /**
     * Fetched from the new host's context in start, so each test works on its own empty database.
     */
    private GitLabConfigurationService connections;

    @BeforeEach
    void start() {
        startHost();
        connections = bean(GitLabConfigurationService.class);
    }

    /**
     * Builds an unsaved connection with only level, server URL and API key set; id, title and
     * owner key stay unset for the service to fill or check.
     */
    private static GitLabConfiguration connection(GitLabConfiguration.Level level, String url, String apiKey) {
        GitLabConfiguration configuration = new GitLabConfiguration();
        configuration.setLevel(level);
        configuration.setServerUrl(url);
        configuration.setApiKey(apiKey);
        return configuration;
    }

    @Test
    void globalConnectionIsOverriddenByTheUsersPersonalOne() {
        signIn("admin");
        // The trailing slash here does not stop the later lookup without a slash from matching, so
        // URLs are compared ignoring it.
        connections.save(connection(GitLabConfiguration.Level.GLOBAL, "https://gitlab.example.com/", "global-key"));
        connections.save(connection(GitLabConfiguration.Level.GLOBAL, "https://other.example.com", "other-key"));
        GlobalSettings settings = new GlobalSettings();
        settings.setRequestTimeout(12);
        settings.setForbiddenSpaces(Arrays.asList("HR"));
        bean(GlobalSettingsService.class).save(settings);

        ConfigurationManager manager = bean(ConfigurationManager.class);
        assertEquals(12, manager.getGlobalSettings().getRequestTimeout());
        assertFalse(manager.getGlobalSettings().isAllowedSpace("HR"));

        signIn("alice");
        assertEquals("global-key", manager.getSuitableConfigurations("https://gitlab.example.com").get(0).getApiKey());
        // Alice's personal connection for the same URL replaces the global one in her results,
        // leaving exactly one suitable configuration.
        connections.save(connection(GitLabConfiguration.Level.PERSONAL, "https://gitlab.example.com", "alice-key"));
        List<GitLabConfiguration> suitable = manager.getSuitableConfigurations("https://gitlab.example.com");
        assertEquals(1, suitable.size());
        assertEquals("alice-key", suitable.get(0).getApiKey());
        // With no URL filter two remain: alice's personal connection in place of the global one
        // for that URL, plus the other global one.
        assertEquals(2, manager.getSuitableConfigurations(null).size());

        signIn("bob");
        // Bob has no personal connection and cannot see alice's, so he still gets the global key.
        assertEquals("global-key", manager.getSuitableConfigurations("https://gitlab.example.com").get(0).getApiKey());
    }

    @Test
    void plainUserMaySaveOnlyTheirOwnPersonalConnection() {
        signIn("bob");
        // A plain user may not create a global connection.
        assertThrows(ConstraintViolationException.class,
                () -> connections.save(connection(GitLabConfiguration.Level.GLOBAL, "https://gitlab.example.com", "k")));
        GitLabConfiguration forAlice = connection(GitLabConfiguration.Level.PERSONAL, "https://gitlab.example.com", "k");
        // Naming another user as owner of a personal connection is refused as well.
        forAlice.setUserKey(host.getUsers().byName("alice").getKey().getStringValue());
        assertThrows(ConstraintViolationException.class, () -> connections.save(forAlice));
        // A plain user may not save global settings either.
        assertThrows(ConstraintViolationException.class, () -> bean(GlobalSettingsService.class).save(new GlobalSettings()));

        GitLabConfiguration own = connections.save(connection(GitLabConfiguration.Level.PERSONAL, "https://gitlab.example.com", "k"));
        // The owner key is filled with the signed-in user's key.
        assertEquals(host.getUsers().byName("bob").getKey().getStringValue(), own.getUserKey());
    }

    @Test
    void sameServerUrlOnOneLevelIsRefusedAndAMaskedKeyKeepsTheStoredOne() {
        signIn("admin");
        GitLabConfiguration saved = connections.save(connection(GitLabConfiguration.Level.GLOBAL, "https://gitlab.example.com", "secret"));
        // Same level and a URL differing only by a trailing slash counts as a duplicate.
        assertThrows(ConstraintViolationException.class,
                () -> connections.save(connection(GitLabConfiguration.Level.GLOBAL, "https://gitlab.example.com/", "x")));

        // Saving the token mask as key keeps the stored secret, while other fields such as the
        // title are still updated.
        GitLabConfiguration edited = connection(GitLabConfiguration.Level.GLOBAL, "https://gitlab.example.com", GitLabConfigurationService.TOKEN_MASK);
        edited.setId(saved.getId());
        edited.setTitle("Renamed");
        connections.save(edited);
        GitLabConfiguration stored = connections.get(saved.getId());
        assertEquals("secret", stored.getApiKey());
        assertEquals("Renamed", stored.getTitle());
    }

    @Test
    void aKeyThatIsTakenIsRefusedOnCreateAndOnUpdate() {
        AppVersionService versions = bean(AppVersionService.class);
        versions.save(new AppVersion("confluence", "Confluence", "8.5.4"));
        // Keys must be unique: a second record with a taken key fails on create, and renaming an
        // existing record to a taken key fails on update, leaving 8.5.4 stored and two records in
        // all.
        assertThrows(RuntimeException.class, () -> versions.save(new AppVersion("confluence", "Confluence", "9.0.1")));
        AppVersion jira = versions.save(new AppVersion("jira", "Jira", "9.12.0"));
        jira.setKey("confluence");
        assertThrows(RuntimeException.class, () -> versions.save(jira));
        assertEquals("8.5.4", versions.get("confluence").getVersion());
        assertEquals(2, versions.getAll().size());
    }

    @Test
    void invalidRecordsAreRefused() {
        signIn("admin");
        // A missing server URL makes the connection invalid.
        assertThrows(ConstraintViolationException.class,
                () -> connections.save(connection(GitLabConfiguration.Level.GLOBAL, null, "k")));
        // A space that is both allowed and forbidden makes the settings invalid.
        GlobalSettings overlapping = new GlobalSettings();
        overlapping.setAllowedSpaces(Arrays.asList("DS", "DEV"));
        overlapping.setForbiddenSpaces(Arrays.asList("DEV"));
        assertThrows(ConstraintViolationException.class, () -> bean(GlobalSettingsService.class).save(overlapping));
        // Neither refused save left a connection behind.
        assertTrue(connections.getAll().isEmpty());
    }
}
