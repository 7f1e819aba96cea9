/*
 * Container for the User bean used by the Teams authorization. That bean carries only a user key
 * and display name, with equality over both.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Users of the Microsoft Teams authorization (see {@link TenantAuth.Mapping})
 */
public class UserAuth {

    /**
     * Unlike com.velnezo.model.User, this has no product user object, so it can be written to and
     * read from JSON in full.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        private String userKey;
        private String displayName;
    }
}
