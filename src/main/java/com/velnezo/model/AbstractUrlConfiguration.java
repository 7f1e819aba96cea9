/*
 * Base bean for a managed webhook url, typed by its configuration level. It holds an enable flag,
 * the url, owner, one source key and lists of source keys, user keys and users.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.PluginEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Managed webhook url, referenced by destinations through {@link BaseDestination#getUrlId()}
 */
@Getter
@Setter
@ToString
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractUrlConfiguration<L extends ConfigurationLevel>
        implements PluginEntity, LevelPluginEntity<L>, SourcePluginEntity, UserPluginEntity {
    private Integer id;
    private Date lastModified;
    private boolean enabled;
    private String url;
    private L level;
    private User owner;
    private String sourceKey;
    /**
     * The list fields start empty, so JSON that omits them gives empty lists instead of null.
     */
    private List<String> sourceKeys = new ArrayList<>();
    private List<String> userKeys = new ArrayList<>();
    private List<User> users = new ArrayList<>();
}
