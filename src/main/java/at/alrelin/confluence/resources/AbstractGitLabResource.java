/*
 * Gives GitLab REST resources one shared way to turn a base URL into a GitLab connection. The
 * configuration manager supplies both the matching configurations and the global request timeout,
 * and subclasses pass the resulting connection to the GitLab API they hold.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import java.util.List;

public abstract class AbstractGitLabResource {

    protected final ConfigurationManager configurationManager;
    protected final GitlabApi gitlabApi;

    public AbstractGitLabResource(ConfigurationManager configurationManager, GitlabApi gitlabApi) {
        this.configurationManager = configurationManager;
        this.gitlabApi = gitlabApi;
    }

    /**
     * Requires exactly one configuration for the URL: none or two or more both fail with
     * IllegalArgumentException, so a caller never silently gets an arbitrary match. The timeout
     * comes from the global settings rather than from the configuration itself.
     */
    protected GitlabConnection getConnection(String baseUrl) {
        List<GitLabConfiguration> configurations = configurationManager.getSuitableConfigurations(baseUrl);
        if (configurations.isEmpty()) {
            throw new IllegalArgumentException("No suitable GitLab configuration found for base URL: " + baseUrl);
        }
        if (configurations.size() > 1) {
            throw new IllegalArgumentException("Multiple GitLab configurations found for base URL: " + baseUrl);
        }
        GlobalSettings globalSettings = configurationManager.getGlobalSettings();

        return new GitlabConnection.Builder()
                .config(configurations.get(0), globalSettings.getRequestTimeout())
                .build();
    }

}
