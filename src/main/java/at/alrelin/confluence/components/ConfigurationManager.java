/*
 * Looks up stored GitLab connection configurations, global ones under the ALL_SPACES tag and
 * personal ones under the current user's key. When nothing is stored, the single-lookup methods
 * return fresh default objects instead of null. Both merge methods let a personal entry replace a
 * global one with the same server URL, but they differ in how URLs are matched and in result
 * order.
 */
package at.alrelin.confluence.components;

import at.alrelin.confluence.ao.GitLabRepository;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationManager {

    private final GitLabRepository pluginRepository;

    @Inject
    public ConfigurationManager(GitLabRepository pluginRepository) {
        this.pluginRepository = pluginRepository;
    }

    public GlobalSettings getGlobalSettings() {
        GlobalSettings globalSettings = pluginRepository.getByKey(GitLabConfiguration.ALL_SPACES, GlobalSettings.class);
        return globalSettings != null ? globalSettings : new GlobalSettings();
    }

    public GitLabConfiguration getGlobalConfiguration() {
        List<GitLabConfiguration> configurations = pluginRepository.getByTag(GitLabConfiguration.ALL_SPACES, GitLabConfiguration.class);
        // Only the first stored configuration is used when several share the tag.
        return CollectionUtils.isEmpty(configurations) ? new GitLabConfiguration() : configurations.get(0);
    }

    public GitLabConfiguration getPersonalConfiguration(String userKey) {
        List<GitLabConfiguration> configurations = pluginRepository.getByTag(userKey, GitLabConfiguration.class);
        return CollectionUtils.isEmpty(configurations) ? new GitLabConfiguration() : configurations.get(0);
    }

    public List<GitLabConfiguration> getPossibleConfigurations() {
        // Requires an authenticated user on the current thread, since its key is read directly.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // Personal entries go in first. A TreeSet keeps the element it already holds for an equal
        // key, so a personal configuration hides a global one with the same server URL.
        List<GitLabConfiguration> configurations = new ArrayList<>();
        configurations.addAll(pluginRepository.getByTag(confluenceUser.getKey().getStringValue(), GitLabConfiguration.class));
        configurations.addAll(pluginRepository.getByTag(GitLabConfiguration.ALL_SPACES, GitLabConfiguration.class));

        // Uniqueness and order both come from the server URL compared case-insensitively, with
        // null URLs and null entries sorted first. URLs that differ only in letter case collapse
        // to one entry.
        Set<GitLabConfiguration> uniqueConfigurations = new TreeSet<>(Comparator.nullsFirst(
                Comparator.comparing(GitLabConfiguration::getServerUrl,
                        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)))
        );
        uniqueConfigurations.addAll(configurations);
        return new ArrayList<>(uniqueConfigurations);
    }

    public List<GitLabConfiguration> getSuitableConfigurations(String baseUrl) {

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // Keyed by exact server URL: global entries are put first and personal entries overwrite
        // them. The result follows HashMap order, which is unspecified.
        Map<String, GitLabConfiguration> configurationMap = new HashMap<>();
        List<GitLabConfiguration> configurations = pluginRepository.getByTag(GitLabConfiguration.ALL_SPACES, GitLabConfiguration.class);
        filterConfigurationsByBaseUrl(configurations, baseUrl);
        configurations.forEach(configuration -> configurationMap.put(configuration.getServerUrl(), configuration));

        configurations = pluginRepository.getByTag(confluenceUser.getKey().getStringValue(), GitLabConfiguration.class);
        filterConfigurationsByBaseUrl(configurations, baseUrl);
        configurations.forEach(configuration -> configurationMap.put(configuration.getServerUrl(), configuration));

        return new ArrayList<>(configurationMap.values());
    }

    /**
     * Mutates the given list in place, so the repository must return a modifiable list. Blank URLs
     * are always dropped. A non-blank baseUrl keeps only exact, case-sensitive matches, while a
     * blank one keeps the rest.
     */
    private void filterConfigurationsByBaseUrl(List<GitLabConfiguration> configurations, String baseUrl) {
        configurations.removeIf(configuration -> StringUtils.isBlank(configuration.getServerUrl()));
        if (StringUtils.isNotBlank(baseUrl)) {
            configurations.removeIf(configuration -> !baseUrl.equals(configuration.getServerUrl()));
        }
    }
}
