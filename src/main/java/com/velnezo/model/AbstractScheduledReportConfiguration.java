/*
 * Common base of scheduled report configurations, holding id, name, enabled flag and delivery
 * settings. The report time is not kept in a field but is recomputed from the delivery on each
 * call, so it always follows the current delivery.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.util.DayTimeUtil;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractScheduledReportConfiguration implements ScheduledPluginEntity {
    private Integer id;
    private Date lastModified;
    private String name;
    private boolean enabled;
    private Delivery delivery;

    /**
     * Stored in the REPORT_TIME column, see {@link DayTimeUtil#getReportTime(Delivery)}
     */
    @JsonIgnore
    @Override
    public String getReportTime() {
        return DayTimeUtil.getReportTime(delivery);
    }

    /**
     * WEEKLY yields a day-of-week time and SCHEDULED a single date.
     */
    public enum DeliveryFrequency {
        WEEKLY,
        SCHEDULED
    }
}
