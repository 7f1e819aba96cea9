/*
 * Holds URL rules for webhook destinations, with validateUrl rejecting a URL by throwing a
 * DetailedException tied to the destinations.url field.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.exception.DetailedException;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@JsonAutoDetect
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlManagement {
    private boolean enabled = true;
    private List<String> excludedSources = new ArrayList<>();
    private List<User> excludedUsers = new ArrayList<>();
    private boolean onlyManagedUrls = false;
    private String urlPattern;


    /**
     * Checks run in order, so null is reported before empty and both before a pattern mismatch.
     */
    public void validateUrl(String url) {
        if (url == null) {
            throw new DetailedException("Invalid webhook url (null)", "destinations.url");
        }
        // Whitespace-only input counts as empty.
        if (url.trim().equals("")) {
            throw new DetailedException("Invalid webhook url (empty)", "destinations.url");
        }
        if (StringUtils.isNotBlank(urlPattern) && !url.matches(urlPattern)) {
            throw new DetailedException("Invalid url, url should match pattern: " + urlPattern, "destinations.url");
        }
    }
}
