package com.velnezo.model;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.ScheduledEntity;

/**
 * Convenience interface for {@link ScheduledEntity} and {@link PluginEntity}.
 *
 */
public interface ScheduledPluginEntity extends ScheduledEntity, PluginEntity {
}
