/*
 * Shared id and last-modified date for plug-in entity classes.
 */
package com.velnezo.model;

import java.util.Date;

import lombok.Data;

@Data
public abstract class AbstractPluginEntity {
    private Integer id;
    private Date lastModified;
}
