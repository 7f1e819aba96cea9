/*
 * Base service for scheduled report configurations that extends the shared configuration save and
 * validation flow. Validation fills in or checks delivery timing and time zones before a save, and
 * each save is then announced to the registered callbacks. Callbacks are held in a copy-on-write
 * list, so they can be added while a save is iterating over them. A newly added callback is
 * immediately given the current number of stored entities.
 */
package com.velnezo.service.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.velnezo.ao.PluginRepository;
import com.velnezo.component.ValidationHelper;
import com.velnezo.exception.DetailedException;
import com.velnezo.model.AbstractScheduledReportConfiguration;
import com.velnezo.model.Delivery;
import com.velnezo.model.ScheduledPluginEntity;
import com.velnezo.model.TimePeriod;
import com.velnezo.service.CallBackReportService;
import com.velnezo.service.OperationListener;
import com.velnezo.service.ReportService;
import com.velnezo.util.DayTimeUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.springframework.beans.factory.annotation.Autowired;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public abstract class AbstractReportService<T extends ScheduledPluginEntity> extends AbstractConfigurationService<T> implements CallBackReportService, ReportService<T> {

    /**
     * Listeners told about each saved configuration; a copy-on-write list lets addCallBack run at
     * the same time as onSave iterates without a ConcurrentModificationException.
     */
    protected final List<OperationCallback> configurationCallbacks = new CopyOnWriteArrayList<>();

    @ComponentImport
    @Autowired
    private TimeZoneManager timeZoneManager;

    public AbstractReportService(PluginRepository<T> repository,
                                 List<OperationListener> operationListeners,
                                 ValidationHelper validationHelper) {
        super(repository, operationListeners, validationHelper);
    }

    @Override
    public T save(T entity, boolean checkPermissions) {
        // Callbacks get the entity returned by the parent save, not the argument, so they see what
        // was actually stored.
        T result = super.save(entity, checkPermissions);
        onSave(result);
        return result;
    }

    @Override
    public void validate(T entity) {
        // Parent validation runs first; delivery checks below may then fill in missing delivery
        // fields on the same entity, so they are saved with it.
        super.validate(entity);
        validateDelivery(entity);
    }

    /**
     * For on-schedule delivery, SCHEDULED needs some timing (date, set time period, or hour plus
     * minute) and WEEKLY needs a positive day. For other delivery, a positive hour period is
     * required and hour and minute are defaulted. In both cases the time zones are stamped.
     */
    protected void validateDelivery(T entity) {
        if (entity.getDelivery() == null) {
            throw new DetailedException("Delivery is null", "delivery");
        }
        Delivery delivery = entity.getDelivery();
        if (delivery.isDeliverOnSchedule()) {
            if (AbstractScheduledReportConfiguration.DeliveryFrequency.SCHEDULED.equals(delivery.getFrequency())) {
                if (!isDeliveryCanBeScheduled(delivery)) {
                    throw new DetailedException("Execution date is not specified",
                        "delivery.date", "delivery.timePeriod", "delivery.hour", "delivery.minute");
                }
                // The date and the time period are derived from each other: a period without a
                // date yields the next execution date, and a date without a period yields a
                // period. When both or neither are present, nothing is changed.
                if (isBlank(delivery.getDate()) && delivery.getTimePeriod() != null) {
                    delivery.setDate(DayTimeUtil.getNextExecutionDate(delivery));
                } else if (isNotBlank(delivery.getDate()) && delivery.getTimePeriod() == null) {
                    delivery.setTimePeriod(getTimePeriodBasedOnDate(delivery));
                }
            } else if (delivery.getDay() <= 0 && AbstractScheduledReportConfiguration.DeliveryFrequency.WEEKLY.equals(delivery.getFrequency())){
                throw new DetailedException("Day is not specified for WEEKLY report", "delivery.day");
            }
        } else {
            if (delivery.getCheckHoursPeriod() <= 0) {
                throw new DetailedException("Period in hours is not set", "delivery.checkHoursPeriod");
            }
            if (delivery.getHour() == null) {
                // Defaults to the current hour of the server JVM's default time zone, with minute
                // 0 below.
                delivery.setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            }
            if (delivery.getMinute() == null) {
                delivery.setMinute(0);
            }
        }
        // The server zone is overwritten on every validation, while a user zone is only filled
        // when blank, so a user's explicit choice survives.
        if (timeZoneManager != null) {
            String zoneId = timeZoneManager.getDefaultTimeZone().toZoneId().getId();
            delivery.setServerTimeZone(zoneId);
            if (isBlank(delivery.getUserTimeZone())) {
                delivery.setUserTimeZone(zoneId);
            }
        }
    }

    /**
     * True when any one of the three ways of fixing a run time is present; hour and minute only
     * count together.
     */
    protected boolean isDeliveryCanBeScheduled(Delivery delivery) {
        return isNotBlank(delivery.getDate())
            || delivery.getTimePeriod() != null && delivery.getTimePeriod().isSet()
            || delivery.getHour() != null && delivery.getMinute() != null;
    }

    /**
     * Compares now with the parsed date, both set to the delivery's hour and minute, then takes
     * the first TimePeriod.TimeUnit, in declaration order, whose field difference is non-zero.
     * Math.abs makes a date in the past give the same period as one in the future. A date that
     * falls on today leaves every field at zero and ends in IllegalArgumentException.
     */
    protected TimePeriod getTimePeriodBasedOnDate(Delivery delivery) {
        TimePeriod timePeriod = null;
        try {
            Date date = DayTimeUtil.DATE_FORMAT.parse(delivery.getDate());
            Period period = Period.fieldDifference(
                    new LocalDateTime().withHourOfDay(delivery.getHour()).withMinuteOfHour(delivery.getMinute()),
                    LocalDateTime.fromDateFields(date).withHourOfDay(delivery.getHour()).withMinuteOfHour(delivery.getMinute()));
            for (TimePeriod.TimeUnit timeUnit : TimePeriod.TimeUnit.values()) {
                int interval = Math.abs(period.get(timeUnit.getDurationFieldType()));
                if (interval > 0) {
                    timePeriod = new TimePeriod(interval, timeUnit);
                    break;
                }
            }
        } catch (ParseException e) {
            throw new DetailedException("Date must match pattern \"yyyy-MM-dd\"", "delivery.date");
        }
        if (timePeriod == null) {
            throw new IllegalArgumentException("'Time period' is not defined");
        }
        return timePeriod;
    }

    protected void onSave(T configuration) {
        try {
            // A callback that throws stops the stream and is only logged, so the save still
            // succeeds; with a parallel stream, which other callbacks have already run is not
            // fixed.
            configurationCallbacks.parallelStream().forEach(callback -> callback.onSave(configuration));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    @Override
    public void addCallBack(OperationCallback callback) {
        // The callback stays registered even if the count below fails, since that failure is only
        // logged.
        configurationCallbacks.add(callback);
        try {
            callback.onCount(pluginRepository.count());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
