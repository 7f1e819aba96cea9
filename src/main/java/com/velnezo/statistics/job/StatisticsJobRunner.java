/*
 * Scheduler entry point that reads the statistics service from a static singleton and asks it to
 * send statistics. A false result from sendStatistics is only logged and the job still reports
 * success; a failed response comes only from a missing service or a thrown exception.
 */
package com.velnezo.statistics.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.velnezo.statistics.service.AbstractStatisticsService;
import com.velnezo.statistics.service.StatisticsService;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StatisticsJobRunner implements JobRunner {

    /**
     * Any exception while reading INSTANCE is logged and turned into null, so runJob can report
     * failure instead of throwing.
     */
    private StatisticsService getStatisticsService() {
        try {
            return AbstractStatisticsService.INSTANCE;
        } catch (Exception e) {
            log.error("Error while getting statistics service", e);
        }
        return null;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            StatisticsService statisticsService = getStatisticsService();
            if (statisticsService == null) {
                log.error("Statistics service is not available");
                return JobRunnerResponse.failed("Statistics service is not available");
            }
            boolean result = statisticsService.sendStatistics();
            log.info("Statistics sending result: {}", result);
            return JobRunnerResponse.success();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return JobRunnerResponse.failed(e.getMessage());
        }
    }

}
