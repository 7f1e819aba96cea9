// Stand-in for SAL's UserKey: the stable key of a user.
package com.atlassian.sal.api.user;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class UserKey {

    private final String stringValue;

    /**
     * A null key is kept here; SAL's UserKey rejects null.
     */
    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
