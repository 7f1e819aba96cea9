/*
 * Spring component that adapts Confluence to the shared record validator. It supplies the
 * Validator from ValidationConfiguration and wraps the current thread's Confluence user in the
 * library User model. It also decides tag permission: administrators may use any tag, while other
 * users may use only a non-blank tag equal to their own user key at PERSONAL level.
 */
package at.alrelin.confluence.validator;

import at.alrelin.confluence.components.ValidationConfiguration;
import at.alrelin.confluence.model.GitLabConfiguration;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.model.User;
import com.velnezo.v2.validation.AbstractRecordValidator;

import jakarta.validation.Validator;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GitLabRecordValidator extends AbstractRecordValidator {
    protected final PermissionManager permissionManager;

    @Inject
    public GitLabRecordValidator(@ComponentImport PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    protected Validator getValidator() {
        return ValidationConfiguration.getValidator();
    }

    @Override
    public User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // With no logged-in user, this returns an empty User from the no-argument constructor
        // instead of null.
        return Optional.ofNullable(confluenceUser)
                .map(u -> new User(u, u.getKey().getStringValue(), u.getFullName()))
                .orElse(new User());
    }

    public boolean isGlobalAdmin(User user) {
        // Casts the wrapped object back to the Atlassian user type; getCurrentUser wraps the
        // ConfluenceUser in exactly this slot.
        return permissionManager.isConfluenceAdministrator((com.atlassian.user.User) user.getUser());
    }

    @Override
    public boolean hasTagPermission(String tag, String level) {
        User user = getCurrentUser();
        if (isGlobalAdmin(user)) {
            return true;
        }
        if (StringUtils.isBlank(tag)) {
            return false;
        }
        // The level arrives as a string and is matched against the enum constant's toString form.
        if (GitLabConfiguration.Level.PERSONAL.toString().equals(level)) {
            // For example, tag "abc" passes only for the user whose key is "abc".
            return user.getUserKey().equals(tag);
        }
        return false;
    }
}
