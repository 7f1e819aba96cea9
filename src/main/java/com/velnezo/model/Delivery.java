/*
 * Schedule settings for when a delivery runs and in which time zones, built by Lombok's builder or
 * constructors, mapped from JSON, and cloneable with its own time period.
 */
package com.velnezo.model;

import static com.velnezo.model.AbstractScheduledReportConfiguration.DeliveryFrequency.WEEKLY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.AbstractScheduledReportConfiguration.DeliveryFrequency;

import java.time.ZoneId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery implements Cloneable {
    public static final int DEFAULT_HOURS_PERIOD = 6;
	private Integer hour;
    private Integer minute;
    private int day;
    private String date;
    /**
     * Builder.Default keeps these initial values when a builder leaves them unset, instead of null
     * or zero.
     */
    @Builder.Default
    private DeliveryFrequency frequency = WEEKLY;
    @Builder.Default
    private int checkHoursPeriod = DEFAULT_HOURS_PERIOD;
    private boolean runEveryTime;
    private boolean runOnWeekends;
    private boolean considerWeekends;
    private boolean deliverOnSchedule;
    private  TimePeriod timePeriod;
    @Builder.Default
    private String userTimeZone = ZoneId.systemDefault().getId();
    @Builder.Default
    private String serverTimeZone = ZoneId.systemDefault().getId();
	
    @SneakyThrows
	@Override
	public Delivery clone() {
		Delivery delivery = (Delivery) super.clone();
		// super.clone copies fields shallowly, so the copy gets a cloned time period rather than
		// sharing it.
		delivery.timePeriod = this.timePeriod != null ? this.timePeriod.clone() : null;
		return delivery;
	}
    
    public Integer getHour() {
        // A null hour reads as 0 here while the field stays null; getMinute does the same.
        return hour == null ? 0 : hour;
    }

    public Integer getMinute() {
        return minute == null ? 0 : minute;
    }

}
