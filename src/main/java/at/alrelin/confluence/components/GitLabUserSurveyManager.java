/*
 * Adapts the shared survey component to this app. The constructor hands platform services to
 * AbstractUserSurveyManager. The overrides tell it how to read a user's role and email from
 * Confluence and supply the fixed settings, tenant and plugin keys. SurveyLocation names the
 * configuration scopes a survey can be tied to.
 */
package at.alrelin.confluence.components;

import at.alrelin.confluence.validator.GitLabRecordValidator;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.component.AbstractUserSurveyManager;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.UserSurveyRepository;

import java.util.Collections;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GitLabUserSurveyManager extends AbstractUserSurveyManager implements TenantIdProvider {

    public final static String SURVEY_ID = "ZQeG8ZUT";
    private final static String PLUGIN_SETTINGS_KEY = "gitlab.plugin.settings";
    private final static String CLIENT_KEY = "azure.client.key";
    private final static String PLUGIN_KEY = "at.alrelin.confluence.gitlab-api";

    private final UserAccessor userAccessor;

    @Autowired
    public GitLabUserSurveyManager(@ComponentImport ApplicationProperties applicationProperties,
                                   @ComponentImport PluginLicenseManager pluginLicenseManager,
                                   @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                   @ComponentImport PluginAccessor pluginAccessor,
                                   UserSurveyRepository userSurveyRepository,
                                   GitLabRecordValidator recordValidator,
                                   @ComponentImport UserAccessor userAccessor) {
        super(applicationProperties, pluginLicenseManager, pluginSettingsFactory, pluginAccessor, userSurveyRepository, recordValidator);
        this.userAccessor = userAccessor;
    }

    @Override
    protected Optional<String> getUserRole(User user) {
        // The role is the first group name UserAccessor returns for the wrapped user. It is empty
        // if no user is wrapped or the user has no groups. The cast requires the wrapped object to
        // be a ConfluenceUser.
        return Optional.ofNullable(user.getUser())
                .map(o -> userAccessor.getGroupNames((ConfluenceUser) user.getUser()))
                .orElse(Collections.emptyList()).stream()
                        .findFirst();
    }

    @Override
    protected Optional<String> getUserEmail(User user) {
        // Empty when no user is wrapped. Otherwise it is the user's email, and a null email also
        // yields empty, because Optional.map turns a null result into empty.
        return Optional.ofNullable(user.getUser()).map(o -> ((ConfluenceUser) o).getEmail());
    }

    @Override
    protected String getTenantKey() {
        // Returns the constant key name, not a value looked up from settings.
        return CLIENT_KEY;
    }

    @Override
    protected String getPluginSettingsKey() {
        return PLUGIN_SETTINGS_KEY;
    }

    @Override
    protected String getPluginKey() {
        return PLUGIN_KEY;
    }

    /**
     * Each location carries a string key exposed through the Lombok getter, one per configuration
     * scope: global, space, personal and content.
     */
    @Getter
    public enum SurveyLocation implements Location {
        GLOBAL("global.config"),
        SPACE("space.config"),
        PERSONAL("personal.config"),
        CONTENT("content.config");

        private final String key;

        SurveyLocation(String key) {
            this.key = key;
        }
    }
}
