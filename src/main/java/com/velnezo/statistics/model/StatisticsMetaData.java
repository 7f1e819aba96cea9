/*
 * Persisted record under type "META_DATA" holding the tenant id and the last send date. A new
 * object gets a random UUID tenant id, and lastSendDate starts as null.
 */
package com.velnezo.statistics.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.statistics.ao.converter.StatisticsMetaDataConverter;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Persistence(entityType = "META_DATA", converter = StatisticsMetaDataConverter.class)
public class StatisticsMetaData implements IdModel {

    public static final String TYPE = "META_DATA";

    private Integer id;
    private String tenantId = UUID.randomUUID().toString();
    private Date lastSendDate;

}
