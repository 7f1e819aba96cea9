/*
 * Scheduled repository interface with its entity type fixed to ReportEntity.
 */
package com.velnezo.v2.ao;

import com.velnezo.ao.entity.ReportEntity;

public interface ReportRepository extends ScheduledPluginRepository<ReportEntity> {
}
