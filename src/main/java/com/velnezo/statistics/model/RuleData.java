/*
 * One rule statistic: an operation type, a rule type and a configuration type, free-form property
 * statistics and an amount. It is persisted under type "RULE_DATA" through RuleDataConverter and
 * mapped by Jackson, which ignores unknown JSON fields.
 */
package com.velnezo.statistics.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.service.OperationListener;
import com.velnezo.statistics.ao.converter.RuleDataConverter;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.model.IdModel;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Persistence(entityType = "RULE_DATA", converter = RuleDataConverter.class)
public class RuleData implements IdModel {

    public static final String TYPE = "RULE_DATA";

    private Integer id;
    private OperationListener.OperationType action;
    private String ruleType;
    private String configurationType;
    /**
     * Starts as an empty map, so it is null only if set that way.
     */
    private Map<String, Object> propertyStatistics = new HashMap<>();
    private int amount;

}
