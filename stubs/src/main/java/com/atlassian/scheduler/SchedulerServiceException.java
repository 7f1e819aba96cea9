// Stand-in for Atlassian Scheduler's SchedulerServiceException: a job could not be scheduled.
package com.atlassian.scheduler;

/**
 * Only the no-argument constructor is here; the scheduler's also takes a message.
 */
public class SchedulerServiceException extends Exception {
}
