/*
 * Renders the recent jobs of one GitLab project for a connection chosen by the base macro.
 * doExecute resolves the project from its decoded id or path and fetches up to maxItemsShown jobs.
 * It caps the list and passes the project, the jobs and the instance URL to the builds template.
 * API failures are rethrown so the base macro can try the next connection.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabJob;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import static com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext;

@Slf4j
@Named("buildsMacro")
public class BuildsMacro extends BaseGitLabMacro {

    /**
     * Parameter for GitLab project ID or URL-encoded path of the project.
     */
    public static final String PROJECT_PARAMETER = "project";

    /**
     * Parameter for max items to show.
     */
    public static final String MAX_ITEMS_SHOWN_PARAMETER = "maxItemsShown";

    /**
     * Velocity template.
     */
    public static final String TEMPLATES_BUILDS_MACRO = "templates/builds-macro.vm";

    @Inject
    public BuildsMacro(
            GitlabApi gitlabApi,
            ConfigurationManager confManager,
            LicenseManager licenseManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, confManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    public String doExecute(Map<String, String> parameters, String body, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        // The parameter may be URL-encoded; for example, group%2Fproject decodes to group/project
        // before being used as the project id.
        String projectId = URLDecoder.decode(parameters.get(PROJECT_PARAMETER), StandardCharsets.UTF_8.displayName());

        // Defaults to 10; a missing or non-numeric parameter keeps that value, so "abc" shows 10
        // jobs.
        int maxItemsShown = 10;
        try {
            maxItemsShown = Integer.parseInt(parameters.getOrDefault(MAX_ITEMS_SHOWN_PARAMETER, String.valueOf(maxItemsShown)));
        } catch (Exception e) {
            // parse error, use default value
            // TODO Decide what to do: add User Warning or Show all
        }


        List<GitlabJob> builds = null;
        GitlabProject project = null;

        // Logged with the project key, then rethrown so execute records the error for this
        // connection.
        try {
            project = gitlabApi.getProject(connection, projectId, false);
            builds = gitlabApi.getBuilds(connection, project.getId(), maxItemsShown);
        } catch (Exception e) {
            log.error(String.format("error on fetching builds for key %s", projectId), e);
            throw e;
        }

        // Caps the list even if the API returned more than requested: 25 jobs with a limit of 10
        // keep the first 10, and a limit at or above the size leaves the list unchanged.
        if (maxItemsShown < builds.size()) {
            builds = builds.subList(0, maxItemsShown);
        }

        Map context = defaultVelocityContext();
        // Keys read by the builds template.
        context.put("gitLabUrl", connection.getUrl());
        context.put("project", project);
        context.put("builds", builds);

        return render(TEMPLATES_BUILDS_MACRO, context);
    }

    /**
     * Localized heading for this macro's error output.
     */
    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.buildmacro.error");
    }
}
