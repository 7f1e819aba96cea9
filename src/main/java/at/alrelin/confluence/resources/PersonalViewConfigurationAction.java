/*
 * Backs a Confluence user-profile page for a user's personal GitLab configurations, and the page
 * reads its data through the getters. These provide survey data, the user's personal
 * configurations with stored API keys masked, the license state and absolute base and
 * static-resource URLs. The current user comes from AuthenticatedUserThreadLocal and is
 * dereferenced without a null check, so these getters expect a logged-in request.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.components.GitLabUserSurveyManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.service.GitLabConfigurationService;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.component.UserSurveyManager;
import com.velnezo.model.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PersonalViewConfigurationAction extends AbstractUserProfileAction {

    private final PermissionManager permissionManager;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final LicenseManager licenseManager;
    private final GitLabConfigurationService configurationService;
    private final UserSurveyManager userSurveyManager;

    public PersonalViewConfigurationAction(
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            LicenseManager licenseManager,
            GitLabConfigurationService configurationService,
            UserSurveyManager userSurveyManager
    ) {
        this.permissionManager = permissionManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.licenseManager = licenseManager;
        this.configurationService = configurationService;
        this.userSurveyManager = userSurveyManager;
    }

    /**
     * Survey data is looked up for the current user under the GitLab survey id at the PERSONAL
     * location.
     */
    public Map<String, Object> getSurvey() {
        return this.userSurveyManager.getSurveyData(getCurrentUser(), GitLabUserSurveyManager.SURVEY_ID, GitLabUserSurveyManager.SurveyLocation.PERSONAL);
    }

    protected User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // The User is built from the Confluence user together with its key as a string and its
        // name.
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }

    public List<GitLabConfiguration> getConfigurations() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Personal configurations are found by the user's key string and the PERSONAL level name
        // as tags.
        List<GitLabConfiguration> configurations = configurationService.getByTag(
                user.getKey().getStringValue(),
                GitLabConfiguration.Level.PERSONAL.toString()
        );
        // Each entry is changed on the result of clone() rather than on the object the service
        // returned.
        configurations = configurations.stream().map((c) -> {
            GitLabConfiguration configuration = c.clone();
            // A stored key is never sent as is: null becomes "" and any other value becomes
            // TOKEN_MASK, so the page can tell only whether a key exists.
            configuration.setApiKey(configuration.getApiKey() == null ? "" : GitLabConfigurationService.TOKEN_MASK);
            configuration.setServerUrl(configuration.getServerUrl() == null ? "" : configuration.getServerUrl());
            configuration.setLevel(GitLabConfiguration.Level.PERSONAL);
            // userKey is set to the user's name, not to the key string used for the lookup above.
            configuration.setUserKey(user.getName());
            return configuration;
        })
                .collect(Collectors.toList());
        return configurations;
    }

    public boolean isLicenseValid() {
        return this.licenseManager.isLicensed();
    }

    public String getBaseUrl() {
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    public String getStaticResourcePrefix() {
        return webResourceUrlProvider.getStaticResourcePrefix(UrlMode.ABSOLUTE);
    }

    /**
     * Always gives the "success" result; the page content comes from the getters.
     */
    public String execute() {
        return "success";
    }
}
