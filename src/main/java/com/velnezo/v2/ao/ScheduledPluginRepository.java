package com.velnezo.v2.ao;

import com.velnezo.ao.entity.ReportEntity;

import java.util.Date;
import java.util.List;

public interface ScheduledPluginRepository<K extends ReportEntity> extends PluginRepository {
    <T> List<T> getByDateAndTime(final Date date, int time_of_day, int day_of_week, Class<T> tClass);

    <T> List<T> getByDateAndTime(int hour, int time_of_day, int day_of_week, Class<T> tClass);
}
