// Stand-in for Confluence's ConfluenceUser: a user of the host.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {

    UserKey getKey();

    String getName();

    String getFullName();

    String getEmail();
}
