/*
 * Holds the settings for one GitLab server, with final fields that can be set only through the
 * nested fluent Builder, which can copy URL, API key and host type from a GitLabConfiguration.
 * isValid reports whether the key and the URL are both non-blank.
 */
package at.alrelin.confluence.beans;

import at.alrelin.confluence.model.GitLabConfiguration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
public class GitlabConnection {
    private final String url;
    private final String apiKey;
    private final HostType hostType;
    private final int requestTimeout;

    private GitlabConnection(Builder builder) {
        this.url = builder.url;
        this.apiKey = builder.apiKey;
        this.hostType = builder.hostType;
        this.requestTimeout = builder.requestTimeout;
    }

    /**
     * Checks that both the API key and the URL are set.
     *
     * @return true if valid
     */
    public boolean isValid() {
        return !isNullOrEmpty(getApiKey()) && !isNullOrEmpty(getUrl());
    }

    private boolean isNullOrEmpty(String value) {
        if (value == null) {
            return true;
        }

        // Whitespace-only values count as empty, so a URL of "  " makes isValid return false.
        if (value.trim().equals("")) {
            return true;
        }

        return false;
    }

    public enum HostType {SERVER, CLOUD}

    @Setter
    @Accessors(fluent = true, chain = true)
    public static class Builder {
        private String url;
        private String apiKey;
        private HostType hostType;
        /**
         * This default applies when requestTimeout is never set; config also falls back to 30 for
         * zero or negative timeouts, e.g. config(c, 0) gives 30.
         */
        private int requestTimeout = 30;

        public Builder config(GitLabConfiguration config, int requestTimeout) {
            return url(config.getServerUrl())
                    .apiKey(config.getApiKey())
                    .hostType(config.getHostType())
                    .requestTimeout(requestTimeout > 0 ? requestTimeout : 30);
        }

        /**
         * No validation happens here; call isValid on the result to check the key and URL.
         */
        public GitlabConnection build() {
            return new GitlabConnection(this);
        }
    }
}
