// Stand-in for Confluence's AbstractUserProfileAction: the base of actions on the user's profile pages.
package com.atlassian.confluence.user.actions;

public abstract class AbstractUserProfileAction {

    public String execute() throws Exception {
        return "success";
    }
}
