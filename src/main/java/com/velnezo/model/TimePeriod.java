/*
 * Represents a repeat interval as a count plus a unit, defaulting to days, and turns it into a
 * Joda Period on demand. The computed period is kept out of JSON, isSet tells whether the pair is
 * usable, and clone gives a field-by-field copy.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;

@JsonAutoDetect
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true, value = "period")
public class TimePeriod implements Cloneable {
    private static final int DAYS_IN_WEEK = 7;
    private int interval;
    private TimeUnit timeUnit = TimeUnit.DAY;

    /**
     * Maps the unit to the matching Period factory; a null unit throws instead of falling back to
     * a default.
     */
    public Period getPeriod() {
        if (timeUnit == null) {
            throw new IllegalArgumentException("Time unit is not set");
        }
        switch (timeUnit) {
            case MINUTE:
                return Period.minutes(interval);
            case HOUR:
                return Period.hours(interval);
            case DAY:
                return Period.days(interval);
            // Weeks become days, so interval 2 yields a 14-day Period rather than a weeks field.
            case WEEK:
                return Period.days(DAYS_IN_WEEK * interval);
            case MONTH:
                return Period.months(interval);
            case YEAR:
                return Period.years(interval);
            default:
                throw new IllegalArgumentException("Unknown time unit: " + timeUnit);
        }
    }

    /**
     * Zero or negative intervals count as unset, so a fresh instance with interval 0 and unit DAY
     * is not set.
     */
    public boolean isSet() {
        return interval > 0 && timeUnit != null;
    }

    /**
     * Shallow copy via Object.clone; implementing Cloneable means the checked exception does not
     * arise, and SneakyThrows keeps it out of the signature.
     */
    @Override
    @SneakyThrows
    @SuppressWarnings({"CloneDoesntDeclareCloneNotSupportedException"})
    public TimePeriod clone() {
        return (TimePeriod) super.clone();
    }

    @RequiredArgsConstructor
    @Getter
    public enum TimeUnit {
        YEAR(DurationFieldType.years()),
        MONTH(DurationFieldType.months()),
        WEEK(DurationFieldType.weeks()),
        DAY(DurationFieldType.days()),
        HOUR(DurationFieldType.hours()),
        MINUTE(DurationFieldType.minutes());

        private final DurationFieldType durationFieldType;
    }
}
