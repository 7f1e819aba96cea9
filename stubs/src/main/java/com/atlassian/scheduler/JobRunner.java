// Stand-in for Atlassian Scheduler's JobRunner: the code a scheduled job runs.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
