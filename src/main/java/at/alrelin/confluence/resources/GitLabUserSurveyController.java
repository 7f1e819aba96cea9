/*
 * Connects the shared user-survey REST endpoints under /survey to Confluence. The superclass
 * handles the requests. This subclass supplies the current user from the request's authenticated
 * thread and decides admin status through Confluence permissions.
 */
package at.alrelin.confluence.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.component.UserSurveyManager;
import com.velnezo.model.User;
import com.velnezo.rest.AbstractUserSurveyController;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Path("/survey")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Component
@Slf4j
public class GitLabUserSurveyController extends AbstractUserSurveyController {

    private final PermissionManager permissionManager;

    @Autowired
    public GitLabUserSurveyController(
            final UserSurveyManager surveyManager,
            final Environment environment,
            @ComponentImport final PermissionManager permissionManager) {
        super(surveyManager, environment);
        this.permissionManager = permissionManager;
    }

    @Override
    protected boolean isAdmin(final User user) {
        // Counts a user as admin when they are either a Confluence administrator or a system
        // administrator. The wrapped user must be a ConfluenceUser, or the cast throws.
        return permissionManager.isConfluenceAdministrator((ConfluenceUser) user.getUser()) ||
                permissionManager.isSystemAdministrator((ConfluenceUser) user.getUser());
    }

    @Override
    protected User getCurrentUser() {
        // Relies on an authenticated user being bound to the current thread, because the key and
        // name are read from it straight away.
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }
}
