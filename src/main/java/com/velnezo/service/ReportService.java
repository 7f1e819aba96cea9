/*
 * A configuration service for scheduled entities that also reports its type name and entity class.
 */
package com.velnezo.service;

import com.velnezo.model.ScheduledPluginEntity;

public interface ReportService<T extends ScheduledPluginEntity> extends ConfigurationService<T> {

    String getType();

    Class<T> getConfigurationClass();
}
