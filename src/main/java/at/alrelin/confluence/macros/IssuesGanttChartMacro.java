/*
 * Prepares the context for a Gantt chart of a project's issues; the issues themselves are not
 * fetched here. Base URL, project id, entry limit, a per-render UUID and non-blank date bounds are
 * passed through. When a positive milestone id is given, the milestone and the project are loaded
 * from GitLab and added as well. The result is rendered with issues-gantt-chart-macro.vm.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabMilestone;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.util.Map;
import java.util.UUID;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders the Gantt Chart view for the issues of a project, optionally for a single milestone.
 */
@Named("issuesGanttChartMacro")
@Slf4j
public class IssuesGanttChartMacro extends BaseGitLabMacro {
    /**
     * These names serve both as macro parameter keys and as context keys.
     */
    public static final String FROM_DATE_PARAMETER = "fromDate";
    public static final String TO_DATE_PARAMETER = "toDate";

    @Autowired
    public IssuesGanttChartMacro(GitlabApi gitlabApi,
                                 ConfigurationManager configurationManager,
                                 LicenseManager licenseManager,
                                 I18nResolver i18nResolver,
                                 WebResourceUrlProvider webResourceUrlProvider,
                                 TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    protected String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        String gitLabBaseUrl = parameters.get("baseUrl");
        String projectId = parameters.get("project");
        int maxEntries = 100;
        try {
            // getOrDefault supplies "100" only when the key is absent. Text that cannot be parsed,
            // such as "abc", is swallowed and leaves maxEntries at 100.
            maxEntries = Integer.parseInt(parameters.getOrDefault("maximumentries", "100"));
        } catch (Exception e) {
            // ignore it
        }
        int milestoneId = -1;
        try {
            // A missing or non-numeric milestoneId makes parseInt throw, and the id stays -1.
            milestoneId = Integer.parseInt(parameters.get("milestoneId"));
        } catch (Exception e) {
            // ignore it
        }

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("gitLabBaseUrl", gitLabBaseUrl);
        context.put("projectId", projectId);
        context.put("baseUrl", getBaseUrl());
        context.put("uniqueId", UUID.randomUUID().toString());
        context.put("maxEntries", maxEntries );

        String fromDate = parameters.get(FROM_DATE_PARAMETER);
        String toDate = parameters.get(TO_DATE_PARAMETER);
        // Blank dates are left out of the context entirely rather than stored as empty strings.
        if (StringUtils.isNotBlank(fromDate)) {
            context.put(FROM_DATE_PARAMETER, fromDate);
        }
        if (StringUtils.isNotBlank(toDate)) {
            context.put(TO_DATE_PARAMETER, toDate);
        }

        // Only positive ids trigger the two API calls; 0 and negatives are treated as "no
        // milestone".
        if (milestoneId > 0) {
            GitlabMilestone milestone = gitlabApi.getMilestone(connection, projectId, milestoneId);
            GitlabProject project = gitlabApi.getProject(connection, projectId, false);
            // The milestone's description is cleared before it goes into the context, so the
            // template gets no description.
            milestone.setDescription(null);

            context.put("milestone", milestone);
            context.put("project", project);
            context.put("milestoneId", milestoneId);
        }

        return render("templates/issues-gantt-chart-macro.vm", context);
    }

    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.issuesmacro.error");
    }
}
