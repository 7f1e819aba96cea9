// Stand-in for Confluence's PermissionManager: who administers Confluence.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {

    boolean isConfluenceAdministrator(User user);

    boolean isSystemAdministrator(User user);
}
