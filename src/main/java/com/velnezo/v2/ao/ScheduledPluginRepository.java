/*
 * Adds lookups of entities scheduled at an hour and minute, on either a given date or a day
 * number.
 */
package com.velnezo.v2.ao;

import com.velnezo.ao.entity.ReportEntity;

import java.util.Date;
import java.util.List;

public interface ScheduledPluginRepository<K extends ReportEntity> extends PluginRepository {
    <T> List<T> getByDateAndTime(final Date date, int hour, int minute, Class<T> tClass);

    <T> List<T> getByDateAndTime(int day, int hour, int minute, Class<T> tClass);
}
