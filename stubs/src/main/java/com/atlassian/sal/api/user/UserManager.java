// Stand-in for SAL's UserManager: the signed-in user and who is a system administrator.
package com.atlassian.sal.api.user;

public interface UserManager {

    UserKey getRemoteUserKey();

    boolean isSystemAdmin(UserKey userKey);

    UserProfile getUserProfile(UserKey userKey);
}
