/*
 * Base bean for stored analytics records, holding an id and last-modified date as a PluginEntity,
 * with Jackson skipping unknown properties.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.PluginEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractAnalytics implements PluginEntity {
    private Integer id;
    private Date lastModified;
}
