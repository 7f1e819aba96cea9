/*
 * Runs the shared flow of the GitLab macros. execute checks the license and the space allow-list,
 * then builds connections from the configurations that match the optional baseUrl parameter. It
 * tries those connections in order until a subclass's doExecute succeeds on one. Each failed
 * connection adds an error keyed by its URL, and if none succeeds the collected errors go through
 * the error template. Subclasses use the protected services and the render helper, which turns any
 * rendering failure into a fixed string.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.opensymphony.xwork2.validator.validators.URLValidator;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringEscapeUtils;
import org.gitlab.api.GitlabAPIException;

import static com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public abstract class BaseGitLabMacro implements Macro {

    /**
     * Parameter for count of displayed entries.
     */
    public static final String COUNT = "count";
    /**
     * Optional macro parameter naming the GitLab instance; getConnections uses it to select
     * matching configurations.
     */
    public static final String BASE_URL_PARAMETER = "baseUrl";

    /**
     * Velocity template.
     */
    public static final String TEMPLATES_INVALID_LICENSE = "templates/invalid-license.vm";

    /**
     * Injected collaborators shared with subclasses; doExecute implementations call gitlabApi and
     * i18nResolver directly.
     */
    protected GitlabApi gitlabApi;
    protected ConfigurationManager configurationManager;
    protected LicenseManager licenseManager;
    protected I18nResolver i18nResolver;
    protected WebResourceUrlProvider webResourceUrlProvider;
    protected TemplateRenderer renderer;

    public BaseGitLabMacro(
            GitlabApi gitlabApi,
            ConfigurationManager configurationManager,
            LicenseManager licenseManager,
            I18nResolver i18nResolver,
            WebResourceUrlProvider webResourceUrlProvider,
            TemplateRenderer renderer) {

        this.gitlabApi = gitlabApi;
        this.configurationManager = configurationManager;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.renderer = renderer;
    }

    /**
     * Lenient integer parsing: null or blank input and any non-numeric text return defaultValue
     * without logging. For example, "abc" and " 5" both return the default, since Integer.parseInt
     * does not trim. Only an exception other than NumberFormatException is logged with
     * errorMessage before the default is returned.
     */
    public static int parseInt(String value, int defaultValue, String errorMessage) {
        try {
            if (!isNotBlank(value)) {
                return defaultValue;
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        } catch (Exception e) {
            log.error(errorMessage, e);
        }
        return defaultValue;
    }

    /**
     * Returns defaultValue only when the key is absent; a present value goes through
     * Boolean.parseBoolean, so "TRUE" gives true while "yes" or "" gives false.
     */
    protected boolean getParameter(Map<String, String> parameters, String name, boolean defaultValue) {
        boolean result = defaultValue;
        String value = parameters.get(name);
        if (value != null) {
            result = Boolean.parseBoolean(value);
        }
        return result;
    }


    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        // The license check comes first, so an unlicensed install renders only the invalid-license
        // template and never contacts GitLab.
        if (!hasValidLicense()) {
            return getLicensingErrorString();
        }

        GlobalSettings globalSettings = configurationManager.getGlobalSettings();
        // A space rejected by the global settings gets a fixed template before any connection is
        // built.
        if (!globalSettings.isAllowedSpace(conversionContext.getSpaceKey())) {
            Map context = defaultVelocityContext();

            //TODO: Fill context
            return render("templates/not-allowed-space.vm", context);
        }

        String baseUrl = parameters.get(BASE_URL_PARAMETER);
        List<GitlabConnection> connections = getConnections(baseUrl);
        // No usable connection counts as a setup error, so the error template is rendered with
        // setupError true.
        if (connections.isEmpty()) {
            return handleError("No valid configurations are found", true, parameters);
        }

        // LinkedHashMap keeps connection order for the combined message; two connections with the
        // same URL share one entry, and the later error replaces the earlier one.
        Map<String, String> errorsMap = new LinkedHashMap<>();
        for (GitlabConnection connection : connections) {
            try {
                // The first connection whose doExecute returns wins; later connections are not
                // tried.
                return doExecute(parameters, bodyContent, connection, conversionContext);
            } catch (GitLabApiException apiException) {
                errorsMap.put(connection.getUrl(), getErrorMessageFromException(apiException));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorsMap.put(connection.getUrl(), i18nResolver.getText("at.alrelin.confluence.gitlab-api.unexpected.error"));
            }
        }
        // With several failures each line is prefixed by its URL, e.g. "urlA: Resource is not
        // found<br/>urlB: text"; a single failure shows only its message.
        if (errorsMap.size() > 1) {
            // TODO Use <br> only outside of macros for easier internationalization
            return handleError(errorsMap.entrySet().stream()
                    .map(entry -> entry.getKey() + ": " + entry.getValue())
                    .collect(Collectors.joining("<br/>")), parameters);
        } else {
            return handleError(String.join("<br/>", errorsMap.values()), parameters);
        }
    }

    protected abstract String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception;

    protected boolean hasValidLicense() {
        return licenseManager.isLicensed();
    }

    protected String getLicensingErrorString() {
        Map context = defaultVelocityContext();
        return render(TEMPLATES_INVALID_LICENSE, context);
    }

    /**
     * Each suitable configuration becomes a connection with the global request timeout;
     * connections that report themselves invalid are dropped, so the result may be empty.
     */
    protected List<GitlabConnection> getConnections(String baseUrl) {
        List<GitLabConfiguration> configuration = configurationManager.getSuitableConfigurations(baseUrl);
        GlobalSettings globalSettings = configurationManager.getGlobalSettings();
        return configuration.stream()
                .map(c -> new GitlabConnection.Builder().config(c, globalSettings.getRequestTimeout()).build())
                .filter(GitlabConnection::isValid)
                .collect(Collectors.toList());
    }

    /**
     * Logs the exception, then derives the user text. A FileNotFoundException cause gives a fixed
     * text. A GitlabAPIException cause has its message parsed as JSON and its "message" field
     * returned. Anything else uses the exception's own message.
     */
    protected String getErrorMessageFromException(GitLabApiException apiException) {
        String errorText;

        log.error(apiException.getMessage(), apiException);

        try {
            if (apiException.getCause() instanceof FileNotFoundException) {
                return "Resource is not found";
            }
            if (apiException.getCause() instanceof GitlabAPIException) {
                JSONObject jsonObject = new JSONObject(apiException.getCause().getMessage());
                errorText = (String) jsonObject.get("message");
            } else {
                errorText = apiException.getMessage();
            }
        } catch (Exception e) {
            // Reached when the JSON is malformed or its "message" is not a String; the exception's
            // own message is used instead.
            errorText = apiException.getMessage();
        }
        return errorText;
    }

    protected String handleError(String errorText, Map<String, String> parameters) {
        return handleError(errorText, false, parameters);
    }

    @SneakyThrows
    protected String handleError(String errorText, boolean setupError, Map<String, String> parameters) {
        Map context = defaultVelocityContext();
        context.put("errorMacroPrefix", getMacroErrorPrefix());
        context.put("errorText", errorText);
        context.put("setupError", setupError);
        context.put("baseUrl", getBaseUrl());
        String defaultResult = render("templates/error.vm", context);
        String link = parameters.get("link");

        if (isBlank(link)) {
            return defaultResult;
        }

        // FIXME Why are we URL-decoding a (probably) URL-encoded link?
        // Shouldn't confluence already have done that?
        link = URLDecoder.decode(link, StandardCharsets.UTF_8.displayName());
        // A link that fails the pattern is dropped silently, and only the error output is
        // returned.
        if (!link.matches(new URLValidator().getUrlRegex())) {
            return defaultResult;
        }
        // Both the href attribute and the link text are escaped, since both come from the page
        // parameter.
        String escapedLink = StringEscapeUtils.escapeHtml4(link);
        return format("<a href=\"%s\">%s</a>", escapedLink, escapedLink) + defaultResult;
    }

    /**
     * Renders a template into a string buffer; any failure is logged and replaced by "Can't
     * render", so callers always get text rather than an exception.
     */
    protected String render(String template, Map<String, Object> model) {
        try {
            log.debug("Model for rendering: {}", model);
            // TODO Replace by com.atlassian.confluence.macro.Macro#getRenderMode() ?
            StringWriter writer = new StringWriter();
            renderer.render(template, model, writer);
            writer.flush();
            writer.close();
            return writer.getBuffer().toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "Can't render";
        }
    }

    /**
     * Localized heading that handleError shows above the error text.
     */
    protected abstract String getMacroErrorPrefix();

    public String getBaseUrl() {
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * The macros take no body and render as a block element.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
