// Stand-in for Atlassian Scheduler's RunMode: where a job runs.
package com.atlassian.scheduler.config;

/**
 * Only RUN_ONCE_PER_CLUSTER is here; the scheduler also has RUN_LOCALLY.
 */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
