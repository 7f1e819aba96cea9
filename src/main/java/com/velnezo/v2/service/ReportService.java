package com.velnezo.v2.service;

import com.velnezo.ao.entity.ScheduledEntity;

/**
 *  Note: Service implementation is supposed to check permission to perform operations
 */
public interface ReportService<T extends ScheduledEntity> extends ConfigurationService<T> {

    /**
     * Get type of report
     */
    String getType();

}
