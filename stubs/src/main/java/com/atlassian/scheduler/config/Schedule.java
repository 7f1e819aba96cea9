// Stand-in for Atlassian Scheduler's Schedule: when a job runs, as a cron expression.
package com.atlassian.scheduler.config;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Schedule {

    String cronExpression;

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(cronExpression);
    }
}
