// Stand-in for Atlassian Scheduler's JobConfig: the runner, run mode and schedule of a job.
package com.atlassian.scheduler.config;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class JobConfig {

    JobRunnerKey jobRunnerKey;
    RunMode runMode;
    Schedule schedule;

    /**
     * Run mode and schedule start null here; the scheduler's JobConfig defaults to
     * RUN_ONCE_PER_CLUSTER and running once at once.
     */
    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null, null);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }
}
