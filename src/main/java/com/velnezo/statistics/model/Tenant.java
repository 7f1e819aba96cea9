/*
 * Jackson-mapped description of the reporting installation: the host app, its version and locale,
 * the app and its version, license details and an id. The deployment field defaults to
 * "data-center"; the other strings start as null and the License user count starts at 0.
 */
package com.velnezo.statistics.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@JsonAutoDetect
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant {

    private String deployment = "data-center";
    private String hostApp;
    private String hostAppVersion;
    private String hostLocale;
    private String app;
    private String appVersion;
    private License license;
    private String id;

    @JsonAutoDetect
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class License {

        private String supportEntitlementNumber;
        private int users;
        private String type;

    }

}
