/*
 * Base for a scheduled report that lists products and plug-ins to watch for new versions, the
 * destinations to notify, and a flag limiting notices to major versions. The lists start empty.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Scheduled "new version available" notification for products and plug-ins
 *
 * @param <T> destination type
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class UpdateConfiguration<T extends BaseDestination> extends AbstractScheduledReportConfiguration
        implements DestinationHolder<T> {
    private List<Product> products = new ArrayList<>();
    private List<PluginSource> plugins = new ArrayList<>();
    private boolean onlyMajorVersion;
    private List<T> destinations = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PluginSource implements Source {
        /**
         * A plug-in is identified only by this key. The no-argument constructor lets Jackson read
         * it.
         */
        private String key;
    }
}
