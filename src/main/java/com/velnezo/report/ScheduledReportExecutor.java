package com.velnezo.report;

/**
 * This interface should be implemented by all components responsible for executing reports and notifications
 */
public interface ScheduledReportExecutor {

    /**
     * Executes reports
     */
    void executeReports();
}
