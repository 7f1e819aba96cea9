package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velnezo.ao.entity.PluginEntity;

import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Version of a product or plug-in (key = product name or plug-in key): the last notified one is stored.
 * Versions are compared numerically part by part ("1.10.0" > "1.9.2"), a missing or blank part counts as 0.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersion implements PluginEntity, Comparable<AppVersion> {
    private Integer id;
    private Date lastModified;
    @JsonProperty
    private String key;
    private String name;
    private String version;
    private String releaseSummary;
    private String url;

    public AppVersion(String key) {
        this.key = key;
    }

    public AppVersion(String key, String name, String version) {
        this(key);
        this.name = name;
        this.version = version;
    }

    public AppVersion(String key, String name, String version, String releaseSummary, String url) {
        this(key, name, version);
        this.releaseSummary = releaseSummary;
        this.url = url;
    }

    @Override
    public int compareTo(AppVersion other) {
        return compareVersions(version, other.getVersion(), Integer.MAX_VALUE);
    }

    /**
     * Compares the first {@code parts} numeric parts of the versions
     */
    private static int compareVersions(String first, String second, int parts) {
        long[] firstParts = toParts(first);
        long[] secondParts = toParts(second);
        int length = Math.min(parts, Math.max(firstParts.length, secondParts.length));
        for (int i = 0; i < length; i++) {
            int result = Long.compare(i < firstParts.length ? firstParts[i] : 0, i < secondParts.length ? secondParts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * "9.2.0-m1" gives [9, 2, 0]: the leading digits of each dot-separated part
     */
    private static long[] toParts(String version) {
        if (StringUtils.isBlank(version)) {
            return new long[0];
        }
        return Stream.of(version.trim().split("\\."))
                .mapToLong(part -> NumberUtils.toLong(part.replaceAll("\\D.*", "")))
                .toArray();
    }

    /**
     * Compares the major version only
     */
    public static class MajorVersionComparator implements Comparator<AppVersion> {
        @Override
        public int compare(AppVersion first, AppVersion second) {
            return compareVersions(first.getVersion(), second.getVersion(), 1);
        }
    }

    /**
     * Compares major and minor version, a bug-fix version alone makes no difference
     */
    public static class MinorVersionComparator implements Comparator<AppVersion> {
        @Override
        public int compare(AppVersion first, AppVersion second) {
            return compareVersions(first.getVersion(), second.getVersion(), 2);
        }
    }
}
