// Stand-in for Atlassian Scheduler's JobRunnerResponse: the outcome of one run of a job.
package com.atlassian.scheduler;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class JobRunnerResponse {

    boolean successful;
    String message;

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }
}
