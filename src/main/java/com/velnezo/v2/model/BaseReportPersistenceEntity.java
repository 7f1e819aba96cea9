/*
 * Carries the same id, type, key, tag and content fields as the base persistence record, plus an
 * enabled flag and a report time string, with Lombok accessors for ReportPersistenceEntity.
 */
package com.velnezo.v2.model;

import com.velnezo.ao.entity.ReportPersistenceEntity;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class BaseReportPersistenceEntity implements ReportPersistenceEntity {

    private int ID;
    private String type;
    private String key;
    private String tag;
    private String content;
    private boolean enabled;
    private String reportTime;

}
