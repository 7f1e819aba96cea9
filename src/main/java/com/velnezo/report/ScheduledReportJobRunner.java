/*
 * Job runner invoked by the scheduler that hands each run to every ScheduledReportExecutor bean in
 * the context, executing their reports concurrently.
 */
package com.velnezo.report;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.util.List;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class ScheduledReportJobRunner implements JobRunner {

    /**
     * Optional injection: with no executor beans the field stays null, which the emptiness check
     * in runJob treats like an empty list.
     */
    @Autowired(required = false)
    private List<ScheduledReportExecutor> scheduledReportExecutors;

    @Override
    public @Nullable JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        if (jobRunnerRequest.isCancellationRequested() || CollectionUtils.isEmpty(scheduledReportExecutors)) {
            return JobRunnerResponse.success();
        }

        try {
            // Executors run on the parallel stream's common pool. Each executor's exception is
            // caught and logged so the others still run, and the run always reports success to the
            // scheduler, cancelled or not.
            scheduledReportExecutors.parallelStream()
                    .forEach(service -> {
                        try {
                            log.debug("Running job for: {}", service.getClass().getSimpleName());
                            service.executeReports();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return JobRunnerResponse.success();
    }
}
