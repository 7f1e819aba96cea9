/*
 * Ties a cluster-wide cron job that runs StatisticsJobRunner to the plugin lifecycle. onStart acts
 * only when the statistics URL property is non-blank, registering the runner and then scheduling
 * the job. onStop, and any exception during start, unschedule the job and then unregister the
 * runner. The cron expression comes from a property or, failing that, a random Sunday time.
 */
package com.velnezo.statistics.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.velnezo.util.MwfPropertyUtils;

import java.util.Random;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@ExportAsService
@Component
public class StatisticsJobScheduler implements LifecycleAware {

    /**
     * The job id and the runner key share one string; scheduleJob links the job to the runner
     * through the key.
     */
    public static final JobId JOB_ID = JobId.of("jigit-StatisticsReport");
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of("jigit-StatisticsReport");
    /**
     * Exclusive bounds for Random.nextInt, giving hours 0 to 23 and minutes 0 to 59.
     */
    private static final int HOURS_BOUND = 24;
    private static final int MINUTES_BOUND = 60;

    private final SchedulerService schedulerService;

    @Autowired
    public StatisticsJobScheduler(@ComponentImport SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @Override
    public void onStart() {
        try {
            if (StringUtils.isNotBlank(MwfPropertyUtils.getInstance().getProperty(MwfPropertyUtils.STATISTICS_URL))) {
                // The runner is registered before the job is scheduled so the job's runner key
                // already has a runner behind it.
                registerJobRunner();
                scheduleJob();
            } else {
                log.warn("Statistics URL is not set. Job {} will not be scheduled", JOB_ID);
            }
        } catch (Exception e) {
            // Any exception during start triggers the same teardown as onStop, which removes both
            // the schedule and the runner.
            log.warn(e.getMessage(), e);
            unregisterJobRunner();
        }
    }

    @Override
    public void onStop() {
        unregisterJobRunner();
    }

    public void registerJobRunner() {
        log.info("Register job runner {}", JOB_RUNNER_KEY);
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, new StatisticsJobRunner());
    }

    public void unregisterJobRunner() {
        // The job is removed before its runner, so no schedule is left pointing at a runner key
        // that has nothing behind it.
        unscheduleJob();

        log.info("Unregister job runner {}", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    private void scheduleJob() {
        // Clears any earlier schedule under JOB_ID before the new one is set.
        unscheduleJob();

        String cronExpression = getCronExpression();
        Schedule schedule = Schedule.forCronExpression(cronExpression);

        try {
            schedulerService.scheduleJob(
                    JOB_ID, JobConfig.forJobRunnerKey(JOB_RUNNER_KEY).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withSchedule(schedule)
            );
            log.info("Job {}({}) has been scheduled with schedule: {}", JOB_RUNNER_KEY, JOB_ID, schedule);
        } catch (SchedulerServiceException e) {
            log.error("Error while scheduling jobs", e);
        }
    }

    private String getCronExpression() {
        String cronExpression = MwfPropertyUtils.getInstance().getProperty(MwfPropertyUtils.STATISTICS_CRON_EXPRESSION);
        if (StringUtils.isNotBlank(cronExpression)) {
            return cronExpression;
        }
        // Random weekly slot on Sunday so that instances do not report at the same time
        String cronPattern = "0 %d %d ? * SUN *";
        int hour = new Random().nextInt(HOURS_BOUND);
        int minute = new Random().nextInt(MINUTES_BOUND);
        // Minute comes before hour to match the field order of the cron pattern; for example,
        // minute 7 and hour 22 give "0 7 22 ? * SUN *", which fires at 22:07:00 every Sunday.
        return String.format(cronPattern, minute, hour);
    }

    private void unscheduleJob() {
        log.info("Unschedule job {}", JOB_ID);
        schedulerService.unscheduleJob(JOB_ID);
    }

}
