/*
 * Maps audit rows onto mwf_plugin_audit: each row names an entity kind and its integer id, the
 * operation type, the user, a last-modified date and unlimited-length content. It does not extend
 * PersistenceEntity, so it carries its own columns instead of the type, tag and key set.
 */
package com.velnezo.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("mwf_plugin_audit")
public interface AuditEntity extends Entity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("ID")
    int getID();

    @NotNull
    @Indexed
    String getEntity();

    void setEntity(String entity);

    @NotNull
    @Indexed
    int getEntityId();

    void setEntityId(int entityId);

    @NotNull
    @Indexed
    String getOperationType();

    void setOperationType(String operationType);

    @NotNull
    @Indexed
    String getUser();

    void setUser(String user);

    @NotNull
    @Indexed
    void setLastModified(Date lastModified);

    Date getLastModified();

    @StringLength(StringLength.UNLIMITED)
    @NotNull
    String getContent();

    void setContent(String content);
}
