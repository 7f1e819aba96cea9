// Stand-in for Atlassian Scheduler's SchedulerService: keeps runners and jobs; runs nothing on a timer.
package stubs.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

@Getter
public class HostScheduler implements SchedulerService {

    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> scheduledJobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        jobRunners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        jobRunners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        // The job is only recorded and never run, unlike Atlassian Scheduler, which runs it on its
        // schedule.
        scheduledJobs.put(jobId, jobConfig);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        scheduledJobs.remove(jobId);
    }
}
