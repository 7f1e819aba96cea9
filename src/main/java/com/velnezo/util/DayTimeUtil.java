package com.velnezo.util;

import static com.velnezo.model.AbstractScheduledReportConfiguration.DeliveryFrequency.SCHEDULED;

import com.velnezo.model.Delivery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Schedule times of reports. The REPORT_TIME column holds the delivery time in the server time zone:
 * <ul>
 *     <li>SCHEDULED: "yyyy-MM-dd HH:mm", e.g. "2024-05-03 09:30"</li>
 *     <li>WEEKLY: "d HH:mm", d = day of week 1 (Monday) .. 7 (Sunday), e.g. "5 09:30"</li>
 *     <li>not delivered on schedule (or no date): "-", matched by no pattern</li>
 * </ul>
 * Delivery date, day, hour and minute are given in the user time zone.
 */
public class DayTimeUtil {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
    private static final String NOT_SCHEDULED = "-";

    /**
     * @return REPORT_TIME pattern of SCHEDULED reports for the server date, hour and minute
     */
    public static String getDateTimePattern(Date date, int hour, int minute) {
        return getDateTimePattern(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), hour, minute);
    }

    private static String getDateTimePattern(LocalDate date, int hour, int minute) {
        return String.format("%s %02d:%02d", date, hour, minute);
    }

    /**
     * @return REPORT_TIME pattern of WEEKLY reports for the server day of week (1 = Monday), hour and minute
     */
    public static String getDateTimePattern(int day, int hour, int minute) {
        return String.format("%d %02d:%02d", day, hour, minute);
    }

    /**
     * @return REPORT_TIME of the delivery
     */
    public static String getReportTime(Delivery delivery) {
        if (delivery == null || !delivery.isDeliverOnSchedule()) {
            return NOT_SCHEDULED;
        }
        ZoneId userZone = ZoneId.of(delivery.getUserTimeZone());
        ZoneId serverZone = ZoneId.of(delivery.getServerTimeZone());
        if (SCHEDULED.equals(delivery.getFrequency())) {
            if (StringUtils.isBlank(delivery.getDate())) {
                return NOT_SCHEDULED;
            }
            ZonedDateTime time = LocalDate.parse(delivery.getDate())
                    .atTime(delivery.getHour(), delivery.getMinute())
                    .atZone(userZone)
                    .withZoneSameInstant(serverZone);
            return getDateTimePattern(time.toLocalDate(), time.getHour(), time.getMinute());
        }
        ZonedDateTime time = LocalDate.now(userZone)
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.of(delivery.getDay())))
                .atTime(delivery.getHour(), delivery.getMinute())
                .atZone(userZone)
                .withZoneSameInstant(serverZone);
        return getDateTimePattern(time.getDayOfWeek().getValue(), time.getHour(), time.getMinute());
    }

    /**
     * @return "yyyy-MM-dd" date one time period after today, at the delivery hour and minute in the user time zone
     */
    public static String getNextExecutionDate(Delivery delivery) {
        return new DateTime(DateTimeZone.forID(delivery.getUserTimeZone()))
                .withTime(delivery.getHour(), delivery.getMinute(), 0, 0)
                .plus(delivery.getTimePeriod().getPeriod())
                .toString(DATE_PATTERN);
    }
}
