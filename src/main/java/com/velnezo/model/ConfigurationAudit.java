/*
 * Audit record of one configuration change, with Lombok-generated accessors, read from JSON while
 * skipping unknown properties.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.service.OperationListener;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "id")
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationAudit {
    private int id;
    private String entityType;
    private int entityId;
    private OperationListener.OperationType operationType;
    private String user;
    private Date lastModified;
    private Object configuration;
}
