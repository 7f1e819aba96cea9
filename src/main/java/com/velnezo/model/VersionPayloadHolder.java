/*
 * Collects product and plugin versions for a report payload; both lists start empty.
 */
package com.velnezo.model;

import com.velnezo.report.PayloadDataHolder;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class VersionPayloadHolder implements PayloadDataHolder {

    private List<AppVersion> productVersions = new ArrayList<>();
    private List<AppVersion> pluginVersions = new ArrayList<>();

    /**
     * True only when both lists are null or empty; one version in either list makes it non-empty.
     */
    @Override
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(productVersions) && CollectionUtils.isEmpty(pluginVersions);
    }
}
