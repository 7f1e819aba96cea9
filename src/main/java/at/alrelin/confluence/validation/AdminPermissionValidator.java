/*
 * Bean Validation check that passes a LevelRecord only when the user bound to the current request
 * thread is a Confluence administrator; the record's content is never examined.
 */
package at.alrelin.confluence.validation;

import at.alrelin.confluence.model.LevelRecord;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class AdminPermissionValidator implements ConstraintValidator<AdminPermissionConstraint, LevelRecord> {
    /**
     * Confluence's permission manager, injected by Spring through the host component import.
     */
    @ComponentImport
    @Autowired
    private PermissionManager permissionManager;


    /**
     * Shared with LevelPermissionValidator so that both validators decide administrator rights the
     * same way.
     */
    public static boolean isGlobalAdmin(PermissionManager permissionManager, ConfluenceUser confluenceUser) {
        return permissionManager.isConfluenceAdministrator(confluenceUser);
    }

    @Override
    public boolean isValid(LevelRecord configuration, ConstraintValidatorContext context) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return isGlobalAdmin(permissionManager, confluenceUser);
    }
}
