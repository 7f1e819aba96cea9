/*
 * Active Objects entity for the "mwf_statistics" table, holding typed records as a type, tag and
 * key plus a text content. The getters override PersistenceEntity so generic repository code can
 * read and write these rows; the three lookup columns are required and indexed.
 */
package com.velnezo.statistics.ao.entity;

import com.velnezo.ao.entity.PersistenceEntity;

import net.java.ao.Entity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Statistics entity.
 */
@Table("mwf_statistics")
public interface StatisticsEntity extends Entity, PersistenceEntity {

    @Override
    @NotNull
    @PrimaryKey("ID")
    @AutoIncrement
    int getID();

    @Override
    @NotNull
    @Indexed
    String getType();

    @Override
    void setType(String type);

    @Override
    @NotNull
    @Indexed
    String getTag();

    @Override
    void setTag(String tag);

    @Override
    @NotNull
    @Indexed
    String getKey();

    @Override
    void setKey(String key);

    /**
     * A length of -1 asks for an unlimited text column, so large serialised content is not cut to
     * a fixed column width.
     */
    @Override
    @NotNull
    @StringLength(-1)
    String getContent();

    @Override
    void setContent(String rawValue);

}
