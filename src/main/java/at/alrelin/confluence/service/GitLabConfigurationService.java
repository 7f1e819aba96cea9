/*
 * Checks a GitLab configuration before the base service stores it. validate fills a blank owner
 * key with the current user, runs the base validation, rejects a server URL already used by
 * another configuration with the same tag and level, and then restores the stored API key when the
 * client sent back only the mask.
 */
package at.alrelin.confluence.service;

import at.alrelin.confluence.ao.GitLabRepository;
import at.alrelin.confluence.ao.converters.GitLabConfigurationConverter;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.validator.GitLabRecordValidator;

import com.velnezo.service.OperationListener;
import com.velnezo.v2.service.impl.AbstractConfigurationService;

import jakarta.validation.ConstraintViolationException;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GitLabConfigurationService extends AbstractConfigurationService<GitLabConfiguration> {

    /**
     * Placeholder that SettingsServlet sends in place of every non-null API key. On an update,
     * validate turns it back into the stored key.
     */
    public static final String TOKEN_MASK = "********";

    @Inject
    public GitLabConfigurationService(GitLabRepository pluginRepository, GitLabRecordValidator validationHelper, List<OperationListener> operationListeners) {
        super(pluginRepository, validationHelper, operationListeners);
    }

    @Override
    protected void validate(GitLabConfiguration newConfiguration) {
        // The owner is filled in before super.validate, so the base checks already see a user key
        // on new records that arrive without one.
        if (StringUtils.isBlank(newConfiguration.getUserKey())) {
            newConfiguration.setUserKey(recordValidator.getCurrentUser().getUserKey());
        }
        super.validate(newConfiguration);

        // The duplicate check only looks at configurations that share this tag and level.
        List<GitLabConfiguration> existingConfigurations = getByTag(GitLabConfigurationConverter.getTag(newConfiguration), newConfiguration.getLevel().toString());
        existingConfigurations.forEach(existing -> {
            // The record being updated is skipped, so saving an unchanged URL does not clash with
            // itself.
            if (!existing.getId().equals(newConfiguration.getId())) {
                // The stored URL is trimmed and loses one trailing slash before the comparison. A
                // blank stored URL compares as the empty string.
                String existingUrl = StringUtils.isBlank(existing.getServerUrl()) ? "" : existing.getServerUrl().trim().replaceAll("/$", "");
                String url = newConfiguration.getServerUrl();
                if (existingUrl.equals(url)) {
                    throw new ConstraintViolationException("serverUrl: Configuration with this server URL already exists for this level", null);
                }
            }
        });
        // A masked token on an existing configuration keeps the stored API key
        if (TOKEN_MASK.equals(newConfiguration.getApiKey()) && newConfiguration.getId() != null) {
            GitLabConfiguration existingConfiguration = pluginRepository.get(newConfiguration.getId(), GitLabConfiguration.class);
            newConfiguration.setApiKey(existingConfiguration.getApiKey());
        }
    }
}
