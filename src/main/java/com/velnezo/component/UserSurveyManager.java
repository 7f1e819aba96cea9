/*
 * Contract for storing per-user survey records, recording submit and cancel actions, building
 * survey display data, and tuning the millisecond waiting periods that decide when a survey
 * reappears.
 */
package com.velnezo.component;

import com.velnezo.model.User;
import com.velnezo.model.UserSurvey;

import java.util.List;
import java.util.Map;

public interface UserSurveyManager {

    UserSurvey save(UserSurvey survey);

    UserSurvey getSurvey(String userKey, String surveyId);

    void resetSurvey(String surveyId);

    UserSurvey submitSurvey(String userKey, String surveyId);

    UserSurvey cancelSurvey(String userKey, String surveyId);

    /**
     * The shown implementation returns null when the survey should not be displayed or building
     * fails.
     */
    Map<String, Object> getSurveyData(User user, String surveyId, AbstractUserSurveyManager.Location location);

    String getTenantId();

    List<UserSurvey> getSurveys(String surveyId);

    void resetPeriods();

    long getSubmissionPeriod();

    long getLicenseCancellationPeriod();

    long getEvaluationCancellationPeriod();

    void setSubmissionPeriod(long submissionPeriod);

    void setLicenseCancellationPeriod(long licenseCancellationPeriod);

    void setEvaluationCancellationPeriod(long evaluationCancellationPeriod);
}
