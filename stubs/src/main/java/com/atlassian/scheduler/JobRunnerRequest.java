// Stand-in for Atlassian Scheduler's JobRunnerRequest: one run of a job.
package com.atlassian.scheduler;

public interface JobRunnerRequest {

    boolean isCancellationRequested();
}
