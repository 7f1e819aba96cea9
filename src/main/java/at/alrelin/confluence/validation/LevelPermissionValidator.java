/*
 * Validates a configuration against the user of the current thread. Administrators pass for any
 * level. Other users pass only for a PERSONAL configuration whose stored user key equals their
 * own, and every other case fails.
 */
package at.alrelin.confluence.validation;

import at.alrelin.confluence.model.GitLabConfiguration;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LevelPermissionValidator implements ConstraintValidator<LevelPermissionConstraint, GitLabConfiguration> {
    @ComponentImport
    @Inject
    private PermissionManager permissionManager;

    @Override
    public boolean isValid(GitLabConfiguration configuration, ConstraintValidatorContext context) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (AdminPermissionValidator.isGlobalAdmin(permissionManager, confluenceUser)) {
            return true;
        }
        // The constant is compared first, so a null level simply fails the check instead of
        // throwing.
        if (GitLabConfiguration.Level.PERSONAL.equals(configuration.getLevel())) {
            // Compares the string form of the user's key with the stored key, so a null stored key
            // yields false.
            return confluenceUser.getKey().getStringValue().equals(configuration.getUserKey());
        }
        return false;
    }
}
