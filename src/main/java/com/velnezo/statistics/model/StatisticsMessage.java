/*
 * JSON payload for one statistics report, carrying tenant details, installation dates and rule
 * statistics per feature for a period. The nested static classes form the tree, all Jackson-mapped
 * with unknown properties ignored. Rules.isEmpty lets callers tell when a feature has nothing to
 * report.
 */
package com.velnezo.statistics.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.MapUtils;

@JsonAutoDetect
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsMessage {

    private String id;
    private String version = "1.0";
    private Tenant tenant;
    private InstallationData installationData;
    private StatisticsData data;

    public StatisticsMessage() {
        // Each new message gets its own random UUID, so two reports never share an id.
        this.id = UUID.randomUUID().toString();
    }

    @JsonAutoDetect
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatisticsData {

        private Period period;
        /**
         * LinkedHashMap keeps features in insertion order when serialised.
         */
        private Map<String, Rules> features = new LinkedHashMap<>();

    }

    @JsonAutoDetect
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Period {

        private Date from;
        private Date to;

    }

    @JsonAutoDetect
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rules {

        private int total;
        private Map<String, Object> propertyStatistics;
        private Map<String, RulesStatistics> created;
        private Map<String, RulesStatistics> updated;
        private Map<String, RulesStatistics> deleted;

        /**
         * True only when total is zero and created, updated and deleted are each null or empty;
         * propertyStatistics is not checked.
         */
        public boolean isEmpty() {
            return total == 0
                    && MapUtils.isEmpty(created)
                    && MapUtils.isEmpty(updated)
                    && MapUtils.isEmpty(deleted);
        }

    }

    @JsonAutoDetect
    @Getter
    @Setter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RulesStatistics {

        private int amount;
        private Map<String, Object> propertyStatistics = new HashMap<>();

        /**
         * Takes the RuleData's map reference, not a copy, so later changes to either object's map
         * show in both.
         */
        public RulesStatistics(RuleData ruleData) {
            this.amount = ruleData.getAmount();
            this.propertyStatistics = ruleData.getPropertyStatistics();
        }

    }

    @JsonAutoDetect
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InstallationData {

        private Date installedOn;
        private Date enabledOn;

    }

}
