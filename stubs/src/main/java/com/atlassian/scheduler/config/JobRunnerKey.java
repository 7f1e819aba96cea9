// Stand-in for Atlassian Scheduler's JobRunnerKey: the name of a job runner.
package com.atlassian.scheduler.config;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class JobRunnerKey {

    private final String key;

    private JobRunnerKey(String key) {
        this.key = key;
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
