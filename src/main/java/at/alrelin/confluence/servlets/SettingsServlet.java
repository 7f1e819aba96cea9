/*
 * Renders the administrator settings page from templates/global-settings.vm. doGet sends anonymous
 * users to login and answers non-system-admins with 403. For everyone else it gathers the stored
 * configurations, the global settings, the names of the spaces those settings list, survey data
 * and the presettable macro parameters. Configurations leave with API keys masked, which
 * GitLabConfigurationService.validate reverses on save, and with owner keys shown as usernames.
 * getUri rebuilds the request address so login can come back here.
 */
package at.alrelin.confluence.servlets;

import at.alrelin.confluence.components.GitLabUserSurveyManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.service.GitLabConfigurationService;
import at.alrelin.confluence.service.GlobalSettingsService;

import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroParameter;
import com.atlassian.confluence.macro.browser.beans.MacroParameterType;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.component.UserSurveyManager;
import com.velnezo.model.User;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Named("settingsServlet")
public class SettingsServlet extends HttpServlet {

    /**
     * Parameter keys per macro name that stay off the settings page even when they would otherwise
     * qualify.
     */
    private static final Map<String, List<String>> IGNORED_MACRO_PARAMETERS = Collections.unmodifiableMap(new HashMap<String, List<String>>() {{
        put("gitlab-api-snippet", Arrays.asList("useSnippetId"));
        put("gitlab-api-release", Arrays.asList("tag"));
    }});

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final SpaceManager spaceManager;
    private final GitLabConfigurationService configurationService;
    private final GlobalSettingsService globalSettingsService;
    private final UserSurveyManager userSurveyManager;
    private final MacroMetadataManager macroMetadataManager;
    private final WebResourceUrlProvider webResourceUrlProvider;

    @Inject
    public SettingsServlet(@ComponentImport UserManager userManager,
                           @ComponentImport LoginUriProvider loginUriProvider,
                           @ComponentImport TemplateRenderer renderer,
                           @ComponentImport SpaceManager spaceManager,
                           GitLabConfigurationService configurationService,
                           GlobalSettingsService globalSettingsService,
                           UserSurveyManager userSurveyManager,
                           @ComponentImport MacroMetadataManager macroMetadataManager,
                           WebResourceUrlProvider webResourceUrlProvider) {

        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.configurationService = configurationService;
        this.spaceManager = spaceManager;
        this.globalSettingsService = globalSettingsService;
        this.userSurveyManager = userSurveyManager;
        this.macroMetadataManager = macroMetadataManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A null key means no one is logged in.
        UserKey userkey = userManager.getRemoteUserKey();
        if (userkey == null) {
            redirectToLogin(request, response);
            return;
        }

        // Authorization is checked before anything is loaded, so a non-admin gets only the 403
        // text.
        if (!userManager.isSystemAdmin(userkey)) {
            response.setStatus(403);
            response.getWriter().write("You don't have permissions");
            response.getWriter().flush();
            return;
        }

        // Entries are ordered by level, then id. Two configurations equal on both are kept only
        // once.
        Collection<GitLabConfiguration> configurations = new TreeSet<>(
                Comparator.comparing(GitLabConfiguration::getLevel).thenComparing(GitLabConfiguration::getId));

        Map<String, List<MacroParameter>> macroParameters = getMacroParameters();

        // Caches key to username, so each distinct owner key is looked up in UserManager once per
        // request.
        Map<String, String> userNames = new HashMap<>();

        configurations.addAll(configurationService.getAll());
        // Each entry becomes a display copy from clone(). A null API key becomes "" and any other
        // key becomes TOKEN_MASK, so real keys never reach the page. A null URL becomes "". The
        // owner key is replaced by the username, or by "" when no profile exists. For example,
        // three configurations owned by one key cost a single profile lookup.
        configurations = configurations.stream().map(c -> {
            GitLabConfiguration configuration = c.clone();
            configuration.setApiKey(configuration.getApiKey() == null ? "" : GitLabConfigurationService.TOKEN_MASK);
            configuration.setServerUrl(configuration.getServerUrl() == null ? "" : configuration.getServerUrl());

            if (StringUtils.isNotBlank(configuration.getUserKey())) {
                String username = userNames.computeIfAbsent(configuration.getUserKey(), key -> {
                    UserProfile userProfile = userManager.getUserProfile(new UserKey(key));
                    return userProfile == null ? "" : userProfile.getUsername();
                });
                configuration.setUserKey(username);
            }
            return configuration;
        }).collect(Collectors.toCollection(LinkedHashSet::new));

        // Allowed and forbidden keys are merged. The set drops duplicates, so a space listed in
        // both is queried once.
        Set<String> spaceKeys = new LinkedHashSet<>();
        GlobalSettings globalSettings = globalSettingsService.get();
        if (CollectionUtils.isNotEmpty(globalSettings.getAllowedSpaces())) {
            spaceKeys.addAll(globalSettings.getAllowedSpaces());
        }
        if (CollectionUtils.isNotEmpty(globalSettings.getForbiddenSpaces())) {
            spaceKeys.addAll(globalSettings.getForbiddenSpaces());
        }
        Map<String, String> usedSpaces = new HashMap<>();
        // When no keys are listed, the space query is skipped and usedSpaces stays empty. Keys
        // with no matching space get no entry.
        if (CollectionUtils.isNotEmpty(spaceKeys)) {
            List<Space> spaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceKeys(spaceKeys).build());
            usedSpaces.putAll(spaces.stream().collect(Collectors.toMap(Space::getKey, Space::getName)));
        }

        Map<String, Object> surveyData = userSurveyManager.getSurveyData(getCurrentUser(), GitLabUserSurveyManager.SURVEY_ID, GitLabUserSurveyManager.SurveyLocation.GLOBAL);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("configurations", configurations);
        parameters.put("globalSettings", globalSettings);
        parameters.put("usedSpaces", usedSpaces);
        parameters.put("macroParameters", macroParameters);
        // The survey entry is added only when there is data, so the template sees it absent
        // otherwise.
        if (surveyData != null) {
            parameters.put("survey", surveyData);
        }
        parameters.put("baseUrl", webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE));
        parameters.put("staticResourcePrefix", webResourceUrlProvider.getStaticResourcePrefix(UrlMode.ABSOLUTE));
        // users, urls and titles hold the distinct, sorted, non-blank values of the display
        // copies. users therefore holds usernames, not keys, and owners without a profile are left
        // out.
        parameters.put("users", configurations.stream().map(GitLabConfiguration::getUserKey).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(TreeSet::new)));
        parameters.put("urls", configurations.stream().map(GitLabConfiguration::getServerUrl).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(TreeSet::new)));
        parameters.put("titles", configurations.stream().map(GitLabConfiguration::getTitle).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(TreeSet::new)));

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/global-settings.vm", parameters, response.getWriter());
    }

    /**
     * Builds a macro-name to parameter-list map for this plugin's macros. It keeps only visible
     * BOOLEAN, INT or ENUM parameters, drops ENUMs without values and drops names listed in
     * IGNORED_MACRO_PARAMETERS.
     */
    private Map<String, List<MacroParameter>> getMacroParameters() {
        Map<String, List<MacroParameter>> macroParameters = new TreeMap<>();

        macroMetadataManager.getAllMacroMetadata().forEach(metadata -> {
            // The plugin key is matched ignoring case. Metadata from other plugins is skipped
            // entirely.
            if (metadata.getPluginKey().equalsIgnoreCase("at.alrelin.confluence.gitlab-api")) {
                Map<String, MacroParameter> parameterMap = macroMetadataManager.getParameters(metadata.getMacroName());
                parameterMap.forEach((key, value) -> {
                    if (!value.isHidden() && Arrays.asList(MacroParameterType.BOOLEAN, MacroParameterType.INT, MacroParameterType.ENUM).contains(value.getType())) {
                        if (value.getType() == MacroParameterType.ENUM) {
                            if (CollectionUtils.isEmpty(value.getEnumValues())) {
                                // A return inside the forEach lambda skips only this parameter,
                                // not the rest of the macro.
                                return;
                            }
                        }
                        // For example, gitlab-api-release drops its tag parameter here even when
                        // it is a visible BOOLEAN, INT or ENUM parameter.
                        List<String> ignoredParameters = IGNORED_MACRO_PARAMETERS.get(metadata.getMacroName());
                        if (ignoredParameters != null) {
                            if (ignoredParameters.contains(key)) {
                                return;
                            }
                        }
                        // A macro's list is created at its first kept parameter, so macros with
                        // none get no entry. The TreeMap sorts macros by name.
                        macroParameters.computeIfAbsent(metadata.getMacroName(), s -> new ArrayList<>()).add(value);
                    }
                });
            }
        });

        return macroParameters;
    }

    /**
     * Reads the thread-local user with no null check, so it relies on doGet having already
     * confirmed a logged-in user.
     */
    private User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }

    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Passes the full address of this request, so the login page can return the user here.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        // getRequestURL holds no query string. The query is appended after a "?", so a request for
        // the settings path with query a=1 yields that path followed by ?a=1.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
