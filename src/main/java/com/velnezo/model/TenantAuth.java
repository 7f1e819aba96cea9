/*
 * Holds a tenant's authentication record as Jackson-visible data built through Lombok: the hosting
 * kind, product, application with its license flag, tenant key pair, last change time and a
 * mapping to an external tenant id with who made it. Each nested class carries one part.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@JsonAutoDetect
@Data
@Builder
public class TenantAuth {
    /**
     * Initialized final field, so Lombok's builder skips it and every instance reports hosting as
     * server.
     */
    private final String hosting = "server";
    private Product product;
    private Application app;
    private Tenant tenant;
    private Date lastModifiedAt;
    private Mapping mapping;

    @Data
    @JsonAutoDetect
    @AllArgsConstructor
    public static class Product {
        private final String type;
        private String version;
        private String baseUrl;
    }


    @Data
    @JsonAutoDetect
    @AllArgsConstructor
    public static class Application {
        private String name;
        private String version;
        private License license;

        /**
         * Differs from the generated all-args constructor only by taking a boolean, which it wraps
         * in a new License.
         */
        public Application(String name, String version, boolean licenseValid) {
            this.name = name;
            this.version = version;
            license = new License(licenseValid);
        }
    }

    @Data
    @JsonAutoDetect
    @AllArgsConstructor
    public static class License {
        private boolean valid;
    }

    @Data
    @JsonAutoDetect
    @AllArgsConstructor
    public static class Tenant {
        private String tenantId;
        private String publicKey;
        private String privateKey;
        /**
         * Initialized final, so the generated constructor leaves it out and it is always OauthKey.
         */
        private final String consumerKey = "OauthKey";
    }

    @Data
    @JsonAutoDetect
    @AllArgsConstructor
    public static class Mapping {
        private String verificationCode;
        private String microsoftTeamsTenantId;
        private Date mappedAt;
        private UserAuth.User mappedBy;
    }
}
