/*
 * Maps records onto mwf_reports: beside the shared type, tag, key and unlimited content columns it
 * stores an enabled flag and a report time, both indexed and non-null, and Active Objects preloads
 * all columns when rows are fetched.
 */
package com.velnezo.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("mwf_reports")
public interface ReportEntity extends Entity, ReportPersistenceEntity {

    @Override
    @NotNull
    @AutoIncrement
    @PrimaryKey("ID")
    int getID();

    @Override
    @NotNull
    @Indexed
    boolean isEnabled();

    @Override
    void setEnabled(boolean status);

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
     * Report time is a plain indexed string column, not a date type, so the schema does not check
     * its format.
     */
    @Override
    @NotNull
    @Indexed
    String getReportTime();

    @Override
    void setReportTime(String reportTime);

    @Override
    @StringLength(StringLength.UNLIMITED)
    @NotNull
    String getContent();

    @Override
    void setContent(String content);

}
