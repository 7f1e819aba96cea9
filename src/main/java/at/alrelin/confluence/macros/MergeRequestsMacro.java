/*
 * Shows the merge requests of one project, rendered with mergerequests-macro.vm. It loads every
 * merge request of the project. Closed and merged ones are then dropped unless their show flag is
 * set. The kept entries have their descriptions converted from Markdown to HTML. A blank project
 * id throws before the id is decoded.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabMergeRequest;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.utils.MarkdownToHTML;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Macro to display a list of Merge Requests.
 */
@Named("mergeRequestsMacro")
public class MergeRequestsMacro extends BaseGitLabMacro {
    /**
     * Parameter keys. SHOW_DESCRIPTION_PARAMETER is also used as the context key for the template
     * flag.
     */
    public static final String PROJECT_PARAMETER = "project";
    public static final String SHOW_CLOSED_PARAMETER = "showClosed";
    public static final String SHOW_MERGED_PARAMETER = "showMerged";
    public static final String SHOW_DESCRIPTION_PARAMETER = "showDescription";
    public static final String SHOW_COMMENTS_PARAMETER = "showComments";

    public static final String TEMPLATES_MERGEREQUESTS_MACRO = "templates/mergerequests-macro.vm";

    @Inject
    public MergeRequestsMacro(GitlabApi gitlabApi,
                              ConfigurationManager configurationManager,
                              LicenseManager licenseManager,
                              @ComponentImport I18nResolver i18nResolver,
                              @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                              @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    public String doExecute(Map<String, String> parameters,
                               String bodyContent,
                               GitlabConnection connection,
                               ConversionContext conversionContext) throws Exception {
        List<GitlabMergeRequest> mergeRequests = null;
        GitlabProject project = null;

        if (StringUtils.isBlank(parameters.get(PROJECT_PARAMETER))) {
            throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-project-id"));
        }
        // The id may be URL-encoded, e.g. "group%2Frepo" decodes to "group/repo".
        String projectId = URLDecoder.decode(parameters.get(PROJECT_PARAMETER), StandardCharsets.UTF_8.displayName());
        // Each flag is false when absent, so by default closed and merged requests are hidden.
        boolean showClosed = Boolean.parseBoolean(parameters.get(SHOW_CLOSED_PARAMETER));
        boolean showMerged = Boolean.parseBoolean(parameters.get(SHOW_MERGED_PARAMETER));
        boolean showDescription = Boolean.parseBoolean(parameters.get(SHOW_DESCRIPTION_PARAMETER));

        project = gitlabApi.getProject(connection, projectId, false);
        mergeRequests = gitlabApi.getMergeRequestsWithProjectId(connection, project.getId());

        // With both flags set nothing is removed; only the descriptions are converted.
        if( showClosed && showMerged ) {
            // no filtering needed
            for ( GitlabMergeRequest mergeRequest : mergeRequests ) {
                mergeRequest.setDescription(MarkdownToHTML.toHTML(mergeRequest.getDescription()));
            }
        } else {
            // removeIf needs a modifiable list from getMergeRequestsWithProjectId. Closed is
            // tested before merged, so a request reporting both is governed by showClosed alone.
            // Open requests are always kept. For example, showClosed=false and showMerged=true
            // drops closed requests and keeps merged ones.
            mergeRequests.removeIf(mr -> {
                if( mr.isClosed() ) {
                    if (!showClosed) {
                        return true;
                    }
                } else if ( mr.isMerged() ) {
                    if (!showMerged) {
                        return true;
                    }
                }
                // Conversion happens inside the predicate, so only the requests that are kept get
                // their description turned into HTML.
                mr.setDescription(MarkdownToHTML.toHTML(mr.getDescription()));
                // keep all merge requests that were not filtered out
                return false;
            });
        }

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("gitLabUrl", connection.getUrl());
        context.put("mergeRequests", mergeRequests);
        context.put("project", project);
        context.put(SHOW_DESCRIPTION_PARAMETER, showDescription);

        return render(TEMPLATES_MERGEREQUESTS_MACRO, context);
    }

    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.mergerequests.error");
    }
}
