/*
 * Extends the shared entity shape with an enabled flag and a string report time.
 */
package com.velnezo.ao.entity;

public interface ReportPersistenceEntity extends PersistenceEntity {

    public boolean isEnabled();

    void setEnabled(boolean status);

    String getReportTime();

    void setReportTime(String reportTime);

}
