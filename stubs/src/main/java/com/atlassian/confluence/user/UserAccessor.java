// Stand-in for Confluence's UserAccessor: the groups of a user.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {

    List<String> getGroupNames(User user);
}
