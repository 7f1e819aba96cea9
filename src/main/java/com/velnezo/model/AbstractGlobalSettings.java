/*
 * Base bean for the plug-in's global settings. It holds an id and last-modified date, paired flags
 * with key lists for enabled and ignored entities, audit switches, url management, and license
 * details. Lists and the map start empty, so JSON that omits them still yields empty collections.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.PluginEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractGlobalSettings implements PluginEntity {
    private Integer id;
    private Date lastModified;
    private boolean appEnabledInEntitites;
    /**
     * This list and ignoredKeys are set alongside their flags and are not cleared when a flag is
     * off.
     */
    private List<String> allowedKeys = new ArrayList<>();
    private boolean appDisabledInEntities;
    private List<String> ignoredKeys = new ArrayList<>();
    private boolean auditMessagesEnabled;
    private boolean auditSettingsEnabled;
    private UrlManagement urlManagement;
    /**
     * Filled for the UI on each read (see AbstractGlobalSettingsController)
     */
    private Map<String, Object> licenseInfo = new HashMap<>();
}
