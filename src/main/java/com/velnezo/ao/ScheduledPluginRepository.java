/*
 * Plugin repository for entities that are also ScheduledEntity, with lookups by a date or day
 * combined with an hour and minute.
 */
package com.velnezo.ao;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.ScheduledEntity;

import java.util.Date;
import java.util.List;

public interface ScheduledPluginRepository<T extends ScheduledEntity & PluginEntity> extends PluginRepository<T> {


    List<T> getByDateAndTime(Date nowDate, int hour, int minute);

    List<T> getByDateAndTime(int day, int hour, int minute);
}
