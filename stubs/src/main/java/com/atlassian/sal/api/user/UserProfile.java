// Stand-in for SAL's UserProfile: a user's profile.
package com.atlassian.sal.api.user;

public interface UserProfile {

    String getUsername();
}
