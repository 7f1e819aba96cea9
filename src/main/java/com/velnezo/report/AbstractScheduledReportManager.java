/*
 * Base for a report job that is registered with the Atlassian scheduler and run, by default every
 * fifteen minutes and on one cluster node, by the ScheduledReportJobRunner passed in. Subclasses
 * supply the job id and runner key. When init is called, it waits five seconds and then registers
 * this object as a callback on every CallBackReportService. Those services call onSave or onCount,
 * which lead to startIfNeeded. That method registers the runner, then schedules the job, and rolls
 * both back if either step fails. The started flag is the only mutable state and is read and
 * written under the object's lock.
 */
package com.velnezo.report;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.velnezo.service.CallBackReportService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractScheduledReportManager implements CallBackReportService.OperationCallback {

    private final SchedulerService schedulerService;
    private final ScheduledReportJobRunner scheduledReportJobRunner;

    private final List<CallBackReportService> callBackReportServices;

    /**
     * Set only by startIfNeeded, and it stays false after a failed attempt so that a later
     * callback tries again.
     */
    private boolean started;

    public AbstractScheduledReportManager(SchedulerService schedulerService,
                                          ScheduledReportJobRunner scheduledReportJobRunner,
                                          List<CallBackReportService> callBackReportServices) {
        this.schedulerService = schedulerService;
        this.scheduledReportJobRunner = scheduledReportJobRunner;
        this.callBackReportServices = callBackReportServices;
    }

    protected abstract JobId getJobId();

    protected abstract JobRunnerKey getJobRunnerKey();

    /**
     * Seven-field cron with seconds first: second 0 of every fifteenth minute, so runs fall at
     * :00, :15, :30 and :45 of each hour. Subclasses may override it.
     */
    protected String getCronExpression() {
        return "0 0/15 * ? * * *";
    }

    protected void init() {
        // A one-thread pool runs the single delayed registration. Under the default
        // ScheduledThreadPoolExecutor policy, shutdown right afterwards does not cancel the
        // delayed task, and the thread ends once the task has run.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.schedule(() -> callBackReportServices.forEach(callBackReportService -> callBackReportService.addCallBack(this)),
                        5, TimeUnit.SECONDS);
        executor.shutdown();

    }

    public void unscheduleJob() {
        try {
            schedulerService.unscheduleJob(getJobId());
            log.info("Report job unscheduled, {}", getJobId());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public boolean scheduleJob() {
        try {
            schedulerService.scheduleJob(getJobId(), // uniquely identifies this job
                    JobConfig.forJobRunnerKey(getJobRunnerKey())
                            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withSchedule(Schedule.forCronExpression(getCronExpression())));
            log.info("Report job scheduled, expression '{}'", getCronExpression());
            return true;
        } catch (SchedulerServiceException e) {
            log.error("Report runner " + getJobRunnerKey() + " is not started", e);
            return false;
        }
    }

    public void unregisterJobRunner() {
        try {
            schedulerService.unregisterJobRunner(getJobRunnerKey());
            log.info("Report job runner {} unregistered", getJobRunnerKey());
        } catch (Exception e) {
            log.error("Can't unregister report job runner " + getJobRunnerKey(), e);
        }
    }

    public boolean registerJobRunner() {
        try {
            schedulerService.registerJobRunner(getJobRunnerKey(), scheduledReportJobRunner);
            log.info("Report job runner {} registered", getJobRunnerKey());
            return true;
        } catch (Exception e) {
            log.error("Can't register report job runner " + getJobRunnerKey(), e);
        }
        return false;
    }

    public synchronized void startIfNeeded() {
        if (started) {
            log.debug("Job has already been started");
            return;
        }
        // The && short-circuits, so if registration fails, scheduling is not tried. Either failure
        // leads to unscheduling and unregistering, and both of those only log their own errors.
        started = registerJobRunner() && scheduleJob();
        if (!started) {
            log.warn("Unschedule reports for {}", getJobRunnerKey());
            unscheduleJob();
            unregisterJobRunner();
        }
    }

    @Override
    public void onSave(Object configuration) {
        startIfNeeded();
    }

    @Override
    public void onCount(int count) {
        // A zero or negative count leaves the job unstarted.
        if (count > 0) {
            startIfNeeded();
        }
    }
}
