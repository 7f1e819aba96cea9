/*
 * Shows a GitLab epic from a group together with its issues. doExecute parses the group and epic
 * ids and an optional maximumentries value, then fetches the epic and its issues. It copies the
 * open and closed counts onto the epic, converts issue descriptions from Markdown to HTML and
 * renders the epic template. Missing ids and API errors surface as exceptions, which the base
 * macro reports per connection.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.IssueFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabEpic;
import at.alrelin.confluence.beans.apiwrapper.GitlabEpicIssues;
import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.utils.MarkdownToHTML;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import static com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext;

@Slf4j
@Named("epicsMacro")
public class EpicsMacro extends BaseGitLabMacro {

    /**
     * Parameter for group ID.
     */
    public static final String GROUP_PARAMETER = "group";

    /**
     * Parameter for epic issueId.
     */
    public static final String EPIC_PARAMETER = "epic";

    public EpicsMacro(
            GitlabApi gitlabApi,
            ConfigurationManager confManager,
            LicenseManager licenseManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
            @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, confManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    public String doExecute(Map<String, String> parameters, String body, GitlabConnection connection,
                            ConversionContext conversionContext) throws Exception {
        int groupId = -1;
        int epicIid = -1;
        IssueFilterBuilder filterBuilder = new IssueFilterBuilder();

        // Blank or non-numeric values become -1, which the check below rejects.
        groupId = parseInt(parameters.get(GROUP_PARAMETER), -1, "error on parsing group id");
        epicIid = parseInt(parameters.get(EPIC_PARAMETER), -1, "error on parsing epic id");

        try {
            // The parsed value, "0" when the parameter is absent, goes to the IssueFilterBuilder
            // constructor; a non-numeric value leaves the builder created above in place.
            filterBuilder = new IssueFilterBuilder(Integer.parseInt(parameters.getOrDefault("maximumentries", "0")));
        } catch (Exception e) {
            // parse error, use default value, TODO show aditional info to the user
        }

        List<GitlabIssue> issues = new ArrayList<>();
        GitlabEpic epic = null;

        try {
            // Zero or negative ids throw before any API call, and execute reports the localized
            // text as this connection's error.
            if (groupId <= 0 || epicIid <= 0) {
                throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-group-id"));
            }

            epic = gitlabApi.getGitlabEpic(connection, groupId, epicIid);
            GitlabEpicIssues gitlabEpicIssues = gitlabApi.getGitlabEpicIssues(connection, groupId, epicIid, filterBuilder);
            issues = gitlabEpicIssues.getIssues();

            // The counts come from the epic-issues response and are stored on the epic for the
            // template.
            epic.setOpenCount(gitlabEpicIssues.getOpenCount());
            epic.setClosedCount(gitlabEpicIssues.getClosedCount());
        } catch (Exception e) {
            // Logged with both ids, then rethrown to execute.
            log.error(String.format("error on fetching issues for group %s, epic %s", groupId, epicIid), e);
            throw e;
        }

        // Each description is replaced in place with its HTML rendering before the list reaches
        // the template.
        if (issues != null) {
            for (GitlabIssue issue : issues) {
                issue.setDescription(MarkdownToHTML.toHTML(issue.getDescription()));
            }
        }

        Map context = defaultVelocityContext();
        context.put("gitLabUrl", connection.getUrl());
        context.put("epic", epic);
        // Issues are set only when there are some, so the template sees a missing key for an empty
        // or null list.
        if (issues != null && !issues.isEmpty()) {
            context.put("issues", issues);
        }
        return render("templates/epic-macro.vm", context);
    }

    @Override
    protected String getMacroErrorPrefix() {
        // Localized heading for this macro's error output.
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.epicsmacro.error");
    }
}
