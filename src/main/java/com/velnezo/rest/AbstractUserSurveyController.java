/*
 * Base REST resource for user surveys, delegating to UserSurveyManager. Users submit or close
 * surveys under their own key. Admins may read any user's survey, list all responses or reset a
 * survey. Three period endpoints read or change the survey timing settings and are refused outside
 * development mode. Subclasses supply the current user and the admin test.
 */
package com.velnezo.rest;

import com.velnezo.component.UserSurveyManager;
import com.velnezo.model.User;
import com.velnezo.model.UserSurvey;
import com.velnezo.util.MwfPropertyUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
public abstract class AbstractUserSurveyController {

    protected final UserSurveyManager surveyManager;
    protected final Environment environment;

    public AbstractUserSurveyController(UserSurveyManager surveyManager,
                                        Environment environment) {
        this.surveyManager = surveyManager;
        this.environment = environment;
    }

    @GET
    @Path("/{surveyId}")
    public List<UserSurvey> getSurveys(@PathParam("surveyId") String surveyId,
                                       @QueryParam("userKey") String userKey) {
        final User user = getCurrentUser();
        // With a userKey, the caller gets that user's survey only if it is their own key or they
        // are admin. A non-admin asking for someone else's key falls through, fails the admin
        // check below and gets an empty list. getCurrentUser must not return null, since its key
        // is read here.
        if (userKey != null && (user.getUserKey().equals(userKey) || isAdmin(user))) {
            final UserSurvey survey = surveyManager.getSurvey(userKey, surveyId);
            if (survey == null) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(survey);
            }
        }
        // Without a userKey, only admins get every survey stored for the id.
        if (isAdmin(user)) {
            return surveyManager.getSurveys(surveyId);
        }
        return Collections.emptyList();
    }

    protected abstract boolean isAdmin(User user);

    @POST
    @Path("/submit/{surveyId}")
    public UserSurvey submitSurvey(@PathParam("surveyId") String surveyId) {
        final User user = getCurrentUser();
        // The survey is always recorded under the caller's own key; no user key is accepted from
        // the request.
        return surveyManager.submitSurvey(user.getUserKey(), surveyId);
    }

    @POST
    @Path("/close/{surveyId}")
    public UserSurvey closeSurvey(@PathParam("surveyId") String surveyId) {
        final User user = getCurrentUser();
        return surveyManager.cancelSurvey(user.getUserKey(), surveyId);
    }

    @POST
    @Path("/reset/{surveyId}")
    public void resetSurvey(@PathParam("surveyId") String surveyId) {
        final User user = getCurrentUser();
        // Calls from non-admins are ignored without an error.
        if (isAdmin(user)) {
            surveyManager.resetSurvey(surveyId);
        }
    }

    /* The period operations below are allowed only in development mode */
    @DELETE
    @Path("/periods/reset")
    public Map<String, Long> resetPeriods() {
        // The development-mode check comes before the user lookup and fails with a
        // RuntimeException. Failing the admin check instead returns an empty map.
        if (!MwfPropertyUtils.getInstance().isDevMode(environment)) {
            throw new RuntimeException("This operation is not allowed in production mode");
        }
        final User user = getCurrentUser();
        if (isAdmin(user)) {
            surveyManager.resetPeriods();
            // The response echoes all three periods as read back from the manager after the reset.
            return Map.of("submissionPeriod", surveyManager.getSubmissionPeriod(),
                    "licenseCancellationPeriod", surveyManager.getLicenseCancellationPeriod(),
                    "evaluationCancellationPeriod", surveyManager.getEvaluationCancellationPeriod());
        }
        return Collections.emptyMap();
    }

    @GET
    @Path("/periods")
    public Map<String, Long> getPeriods() {
        if (!MwfPropertyUtils.getInstance().isDevMode(environment)) {
            throw new RuntimeException("This operation is not allowed in production mode");
        }
        final User user = getCurrentUser();
        if (isAdmin(user)) {
            return Map.of("submissionPeriod", surveyManager.getSubmissionPeriod(),
                    "licenseCancellationPeriod", surveyManager.getLicenseCancellationPeriod(),
                    "evaluationCancellationPeriod", surveyManager.getEvaluationCancellationPeriod());
        }
        // Non-admins get an empty map rather than an error.
        return Collections.emptyMap();
    }

    /**
     * Absent parameters default to 0, so the Long values are never null when unboxed below.
     */
    @POST
    @Path("/periods")
    public Map<String, Long> setSubmissionPeriods(@QueryParam("submissionPeriod") @DefaultValue("0") Long submissionPeriod,
                                         @QueryParam("licenseCancellationPeriod") @DefaultValue("0") Long licenseCancellationPeriod,
                                         @QueryParam("evaluationCancellationPeriod") @DefaultValue("0") Long evaluationCancellationPeriod) {
        if (!MwfPropertyUtils.getInstance().isDevMode(environment)) {
            throw new RuntimeException("This operation is not allowed in production mode");
        }
        final User user = getCurrentUser();
        if (isAdmin(user)) {
            // Only positive values are applied. For example, submissionPeriod=3600 with the others
            // omitted changes just the submission period, and the response still shows all three
            // current values.
            if (submissionPeriod > 0) {
                surveyManager.setSubmissionPeriod(submissionPeriod);
            }
            if (licenseCancellationPeriod > 0) {
                surveyManager.setLicenseCancellationPeriod(licenseCancellationPeriod);
            }
            if (evaluationCancellationPeriod > 0) {
                surveyManager.setEvaluationCancellationPeriod(evaluationCancellationPeriod);
            }
            return Map.of("submissionPeriod", surveyManager.getSubmissionPeriod(),
                    "licenseCancellationPeriod", surveyManager.getLicenseCancellationPeriod(),
                    "evaluationCancellationPeriod", surveyManager.getEvaluationCancellationPeriod());
        }
        return Collections.emptyMap();
    }

    /**
     * Supplies the caller whose key and admin status drive every endpoint.
     */
    protected abstract User getCurrentUser();
}
