/*
 * Shows GitLab issues of one project in one of three modes. The modes are a single issue by the
 * issue parameter (optionally with its notes), issues matched by the issueid parameter, or a
 * filtered search. The project is resolved first. The issue descriptions are then converted from
 * Markdown to HTML in place and rendered with issues-macro.vm. When nothing was found, the method
 * returns handleError output instead. Fetch errors are logged with the project id and rethrown.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.IssueFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.beans.apiwrapper.Note;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.utils.MarkdownToHTML;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Gitlab Macro that adds a possibility to add Issue Panels.
 */
@Named("issuesMacro")
@Slf4j
public class IssuesMacro extends BaseGitLabMacro {
    /**
     * Macro parameter keys read in doExecute.
     */
    public static final String PROJECT_PARAMETER = "project";
    public static final String STATE_PARAMETER = "state";
    public static final String ISSUE_PARAMETER = "issue";
    public static final String LABEL_PARAMETER = "label";
    public static final String SORT_PARAMETER = "sort";
    public static final String ORDERBY_PARAMETER = "orderby";
    public static final String ISSUEID_PARAMETER = "issueid";
    public static final String MAXIMUMENTRIES_PARAMETER = "maximumentries";

    private UserAccessor userAccessor;

    @Inject
    public IssuesMacro(GitlabApi gitlabApi,
                       ConfigurationManager configurationManager,
                       @ComponentImport UserAccessor userAccessor,
                       LicenseManager licenseManager,
                       @ComponentImport I18nResolver i18nResolver,
                       @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                       @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
        this.userAccessor = userAccessor;
    }

    @Override
    public String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        String projectId = parameters.get(PROJECT_PARAMETER);
        int issueId = -1;
        Integer issueIid = -1;

        // Filter defaults: state "all", order "CreatedAt", sort "Descending". The label may be
        // null when not given.
        IssueFilterBuilder filterBuilder= new IssueFilterBuilder();
        filterBuilder.setState(parameters.getOrDefault(STATE_PARAMETER, "all"));
        filterBuilder.setLabel(parameters.get(LABEL_PARAMETER));
        filterBuilder.setOrderBy(parameters.getOrDefault(ORDERBY_PARAMETER, "CreatedAt"));
        filterBuilder.setSort(parameters.getOrDefault(SORT_PARAMETER, "Descending"));
        try {
            // When the value is missing or not a number, parseInt throws and issueId stays -1.
            // issueIid below behaves the same way.
            issueId = Integer.parseInt(parameters.get(ISSUE_PARAMETER));
        } catch (Exception e) {
            // ignore it
        }
        try {
            issueIid = Integer.parseInt(parameters.get(ISSUEID_PARAMETER));
        } catch (Exception e) {
            // ignore it
        }
        try {
            // If the value cannot be parsed, setMaximumEntries is never called and the builder
            // keeps its own default.
            filterBuilder.setMaximumEntries(Integer.parseInt(parameters.getOrDefault(MAXIMUMENTRIES_PARAMETER, "100")));
        } catch (Exception e) {
            // ignore it
        }
        boolean showDescription = Boolean.parseBoolean(parameters.get("showDescription"));
        boolean showComments = Boolean.parseBoolean(parameters.get("showComments"));

        List<GitlabIssue> issues = null;
        GitlabProject project = null;
        List<Note> notesForIssue = null;
        try {
            if (!StringUtils.isNotBlank(projectId)) {
                throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-project-id"));
            }
            projectId = URLDecoder.decode(projectId, StandardCharsets.UTF_8.displayName());

            project = gitlabApi.getProject(connection, projectId, false);
            // The issue parameter takes precedence over issueid. The search runs only when issueId
            // is still -1. For example, issue=0 with no issueid matches no branch, so issues stays
            // null and the macro ends in the "No issues" result.
            if( issueId > 0 ) {
                issues = new ArrayList<>();
                GitlabIssue issue = gitlabApi.getIssue(connection, project.getId(), issueId);
                // A null issue leaves the list empty and skips the notes lookup.
                if (issue != null) {
                    issues.add(issue);
                }

                if( showComments && issue != null ) {
                    // notesForIssue is filled only in the single-issue mode with showComments set;
                    // otherwise null reaches the template.
                    notesForIssue = gitlabApi.getNotesForIssue(connection, issue);
                }
            } else if (issueIid > 0) {
                issues = gitlabApi.getIssues(connection, project, issueIid);
            } else if( issueId == -1 ) {
                // no single issue was requested
                // with do a search with all the filters
                // given by the user
                issues = gitlabApi.getIssues(connection, project.getId(), filterBuilder);
            }
        } catch (Exception e) {
            log.error(String.format("error on fetching issues for key %s", projectId), e);
            throw e;
        }

        if (issues != null) {
            // render the markdown descriptions as HTML
            for (GitlabIssue issue : issues) {
                // Each description is replaced in place with its HTML form, so the template
                // receives HTML.
                issue.setDescription(MarkdownToHTML.toHTML(issue.getDescription()));
            }
        }

        Map context = MacroUtils.defaultVelocityContext();
        context.put("gitLabUrl", connection.getUrl());
        context.put("project", project);
        context.put("detail", showDescription);
        context.put("issues", issues);
        context.put("notesForIssue", notesForIssue);

        // A null or empty result goes to handleError with a fixed English text, and the prepared
        // context is not used.
        if( CollectionUtils.isEmpty(issues) ) {
            return handleError("No issues are found", parameters);
        }
        return render("templates/issues-macro.vm", context);
    }

    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.issuesmacro.error");
    }
}
