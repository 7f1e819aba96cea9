/*
 * Decides when a user should be offered a survey, and tracks each user's submit and cancel actions
 * in a repository keyed by user and survey id. getSurveyData first runs showSurvey, which measures
 * the time since installation, last submission or last cancellation against three adjustable
 * millisecond periods chosen by license type; buildSurveyData then assembles the key/value
 * payload. submitSurvey and cancelSurvey each clear the other action's date and counter, so a
 * record written by them carries at most one of the two dates. Subclasses supply the plugin,
 * settings and tenant keys and the user email and role lookups.
 */
package com.velnezo.component;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.velnezo.model.User;
import com.velnezo.model.UserSurvey;
import com.velnezo.v2.ao.converters.UserSurveyConverter;
import com.velnezo.v2.ao.impl.UserSurveyRepository;
import com.velnezo.v2.validation.RecordValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractUserSurveyManager implements UserSurveyManager {

    /**
     * Where the survey is shown; its key is copied into the payload under location.
     */
    public interface Location {
        String getKey();
    }

    /**
     * 7 days in milliseconds: 7*24*3600*1000 = 604,800,000.
     */
    protected static final long EVALUATION_CANCELLATION_PERIOD = 7 * 24 * 3600 * 1000L; // 7 days
    /**
     * 14 days, 1,209,600,000 ms; applies after a cancellation when the license is not an
     * evaluation.
     */
    protected static final long LICENSE_CANCELLATION_PERIOD = 2 * 7 * 24 * 3600 * 1000L; // 14 days
    /**
     * 90 days: the int product 30*3*24*3600 = 7,776,000 fits, and the trailing 1000L makes the
     * last multiplication long, giving 7,776,000,000 ms, which is beyond the int range.
     */
    protected static final long SUBMISSION_PERIOD = 30 * 3 * 24 * 3600 * 1000L; // 90 days

    protected final ApplicationProperties applicationProperties;
    protected final PluginLicenseManager pluginLicenseManager;
    /**
     * Settings scope created from getPluginSettingsKey(); it holds the generated tenant id.
     */
    protected final PluginSettings pluginSettings;
    protected final PluginAccessor pluginAccessor;
    protected final UserSurveyRepository surveyRepository;
    protected final RecordValidator recordValidator;
    /**
     * Mutable copies of the constants; Lombok generates the getters and setters that
     * UserSurveyManager declares, and resetPeriods restores the defaults.
     */
    @Getter
    @Setter
    protected long evaluationCancellationPeriod = EVALUATION_CANCELLATION_PERIOD;
    @Getter
    @Setter
    protected long licenseCancellationPeriod = LICENSE_CANCELLATION_PERIOD;
    @Getter
    @Setter
    protected long submissionPeriod = SUBMISSION_PERIOD;

    public AbstractUserSurveyManager(@ComponentImport ApplicationProperties applicationProperties,
                                     @ComponentImport PluginLicenseManager pluginLicenseManager,
                                     @ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                     @ComponentImport PluginAccessor pluginAccessor,
                                     UserSurveyRepository surveyRepository,
                                     RecordValidator recordValidator) {
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        // getPluginSettingsKey is called from this constructor, before any subclass constructor
        // body runs, so an implementation must not rely on subclass instance fields.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(getPluginSettingsKey());
        this.pluginAccessor = pluginAccessor;
        this.surveyRepository = surveyRepository;
        this.recordValidator = recordValidator;
    }

    @Override
    public UserSurvey save(UserSurvey survey) {
        // If validate throws, the exception propagates before the repository write is reached.
        recordValidator.validate(survey);
        return surveyRepository.save(survey);
    }

    @Override
    public UserSurvey getSurvey(String userKey, String surveyId) {
        // Looks up one record by a composite key built from both ids; null means the user has no
        // record for this survey yet.
        return surveyRepository.getByKey(UserSurveyConverter.getKey(userKey, surveyId), UserSurvey.class);
    }

    @Override
    public void resetSurvey(String surveyId) {
        // Removes records by the survey id used as tag, the same tag getSurveys reads; users
        // without a record are then treated as never asked by showSurvey.
        surveyRepository.deleteByTag(surveyId, UserSurvey.class);
    }

    @Override
    public UserSurvey submitSurvey(String userKey, String surveyId) {

        UserSurvey survey = getSurvey(userKey, surveyId);
        // A missing record is created here, so the first submit or cancel also creates the user's
        // record.
        survey = survey == null ? new UserSurvey() : survey;
        survey.setUserKey(userKey);
        survey.setSurveyId(surveyId);
        survey.setSubmittedAt(new Date());
        // Submitting increments the submit count and wipes the cancel history, so submittedAt
        // drives the 90-day wait in showSurvey.
        survey.setSubmitCount(survey.getSubmitCount() + 1);
        survey.setCancelCount(0);
        survey.setCancelledAt(null);

        return save(survey);
    }

    @Override
    public UserSurvey cancelSurvey(String userKey, String surveyId) {

        UserSurvey survey = getSurvey(userKey, surveyId);
        survey = survey == null ? new UserSurvey() : survey;
        survey.setUserKey(userKey);
        survey.setSurveyId(surveyId);
        survey.setCancelledAt(new Date());
        // Mirror of submitSurvey: counts the cancel and clears the submission, so a cancellation
        // period applies next.
        survey.setCancelCount(survey.getCancelCount() + 1);
        survey.setSubmitCount(0);
        survey.setSubmittedAt(null);

        return save(survey);
    }

    @Override
    public Map<String, Object> getSurveyData(User user, String surveyId, Location location) {

        // Any exception, such as from a null user or a failed lookup, is logged and turned into
        // null, the same result as when the survey should not be shown; callers must treat null as
        // do not display.
        try {

            if (!showSurvey(user.getUserKey(), surveyId)) {
                return null;
            }

            return buildSurveyData(location, user, surveyId);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Picks the reference date and period by license type and record state; a submission date wins
     * over a cancellation date if both are set. Example: on an evaluation license, no record and
     * installation 10 days ago gives 10 > 7 days, so shown; on another license a cancel 10 days
     * ago gives 10 < 14, so hidden, while no record means shown at once.
     */
    protected boolean showSurvey(String userKey, String surveyId) {

        UserSurvey survey = getSurvey(userKey, surveyId);

        Date now = new Date();
        Date installationDate = getInstallationDate();
        if (isEvaluationLicense()) {
            if (survey == null || (survey.getSubmittedAt() == null && survey.getCancelledAt() == null)) {
                return now.getTime() - installationDate.getTime() > evaluationCancellationPeriod;
            } else if (survey.getSubmittedAt() != null) {
                return now.getTime() - survey.getSubmittedAt().getTime() > submissionPeriod;
            } else {
                return now.getTime() - survey.getCancelledAt().getTime() > evaluationCancellationPeriod;
            }
        } else {
            if (survey == null || (survey.getSubmittedAt() == null && survey.getCancelledAt() == null)) {
                return true;
            } else if (survey.getSubmittedAt() != null) {
                return now.getTime() - survey.getSubmittedAt().getTime() > submissionPeriod;
            } else {
                return now.getTime() - survey.getCancelledAt().getTime() > licenseCancellationPeriod;
            }
        }
    }

    /**
     * Falls back to the current time when the plugin or its date is missing or the lookup fails,
     * so the evaluation no-record check compares about 0 ms with the period and hides the survey.
     */
    private Date getInstallationDate() {

        try {
            Plugin plugin = pluginAccessor.getPlugin(getPluginKey());
            if (plugin != null && plugin.getDateInstalled() != null) {
                return plugin.getDateInstalled();
            }
            log.warn("Plugin '{}' installation date is not detected", getPluginKey());
        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        return new Date();
    }

    /**
     * No defined license counts as evaluation, so the installation-age wait applies.
     */
    private boolean isEvaluationLicense() {

        if (pluginLicenseManager.getLicense().isDefined()) {
            return pluginLicenseManager.getLicense().get().isEvaluation();
        }

        return true;
    }

    /**
     * Identity fields are put before the try block, so they are present even if a later step
     * throws; a failure inside it, for example getPlugin returning null at the version lookup, is
     * logged and the remaining keys such as email, user_role and the license fields are left out.
     * Email and role are added only when the subclass returns a value.
     */
    protected Map<String, Object> buildSurveyData(Location location, User user, String surveyId) {

        Map<String, Object> result = new HashMap<>();

        // Unique identifier of the survey
        result.put("form_id", surveyId);

        result.put("base_url", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        result.put("user_id", user.getUserKey());
        result.put("survey_type", getSurveyType());
        result.put("location", location.getKey());
        result.put("app_id", getPluginKey());

        String tenantId = getTenantId();
        result.put("tenant_id", tenantId);

        // Hosting type is a fixed value here.
        result.put("hosting_type", "DC");

        try {
            result.put("app_version", pluginAccessor.getPlugin(getPluginKey()).getPluginInformation().getVersion());

            getUserEmail(user).ifPresent(email -> result.put("email", email));
            getUserRole(user).ifPresent(role -> result.put("user_role", role));

            if (pluginLicenseManager.getLicense().isDefined()) {
                PluginLicense license = pluginLicenseManager.getLicense().get();
                result.put("license_status", license.isActive() ? "active" : "inactive");
                // A missing support entitlement number and a missing license both report unknown.
                result.put("sen", license.getSupportEntitlementNumber().getOrElse("unknown"));
                result.put("license_type", license.isEvaluation() ? "evaluation" : "commercial");
            } else {
                log.debug("License is not defined");
                result.put("license_status", "inactive");
                result.put("license_type", "evaluation");
                result.put("sen", "unknown");
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

        return result;
    }

    protected abstract Optional<String> getUserRole(User user);

    protected abstract Optional<String> getUserEmail(User user);

    private String getSurveyType() {
        return "nps-survey";
    }

    @Override
    public String getTenantId() {
        // A blank or absent value counts as missing; a random UUID is then generated and stored,
        // so later calls return the same id.
        String clientKey = (String) pluginSettings.get(getTenantKey());
        if (StringUtils.isBlank(clientKey)) {
            clientKey = UUID.randomUUID().toString();
            pluginSettings.put(getTenantKey(), clientKey);
        }

        return clientKey;
    }

    @Override
    public List<UserSurvey> getSurveys(String surveyId) {
        return surveyRepository.getByTag(surveyId, UserSurvey.class);
    }

    @Override
    public void resetPeriods() {
        // Restores the three default periods after they were changed through the setters.
        evaluationCancellationPeriod = EVALUATION_CANCELLATION_PERIOD;
        licenseCancellationPeriod = LICENSE_CANCELLATION_PERIOD;
        submissionPeriod = SUBMISSION_PERIOD;
    }

    /**
     * The tenant key names the settings entry for the tenant id; the plugin key drives the
     * installation date, app_id and app_version lookups.
     */
    protected abstract String getTenantKey();

    protected abstract String getPluginSettingsKey();

    protected abstract String getPluginKey();
}
