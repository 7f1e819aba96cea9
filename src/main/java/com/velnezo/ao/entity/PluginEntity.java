/*
 * Serializable model contract with a nullable Integer id, a last-modified date and a key hidden
 * from Jackson JSON output; the tag falls back to the key unless an implementation overrides it.
 */
package com.velnezo.ao.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

public interface PluginEntity extends Serializable {
    @JsonIgnore
    String getKey();

    Integer getId();

    void setId(Integer id);

    void setLastModified(Date lastModified);

    Date getLastModified();

    default String getTag() {
        return getKey();
    }
}
