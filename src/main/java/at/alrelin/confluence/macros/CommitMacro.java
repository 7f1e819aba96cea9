/*
 * Shows one commit of a GitLab project and, on request, its changed files grouped by kind.
 * doExecute resolves the project and fetches the commit, and fetches the diffs only when showDiff
 * is true. It then sorts the diffs into added, deleted, renamed and modified lists for the commit
 * template. Fetch errors are logged and rethrown so the base macro can fall back to another
 * connection.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabCommit;
import at.alrelin.confluence.beans.apiwrapper.GitlabCommitDiff;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import static com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Slf4j
@Named("commitMacro")
public class CommitMacro extends BaseGitLabMacro {

    /**
     * Macro parameter names read in doExecute.
     */
    private static final String COMMIT_HASH_PARAMETER = "commitHash";
    private static final String SHOW_DIFF_PARAMETER = "showDiff";

    @Inject
    public CommitMacro(GitlabApi gitlabApi,
                       ConfigurationManager configurationManager,
                       LicenseManager licenseManager,
                       @ComponentImport I18nResolver i18nResolver,
                       @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                       @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    protected String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        // GitLab project ID or URL-encoded path of the project
        String projectId = URLDecoder.decode(parameters.get("project"), StandardCharsets.UTF_8.displayName());
        // Checked before any API call; a blank hash returns a plain message instead of the error
        // template.
        String commitHash = parameters.get(COMMIT_HASH_PARAMETER);

        if (isBlank(commitHash)) {
            return "Please provide a valid commit hash";
        }

        boolean showDiff = false;
        String showDiffString = parameters.get(SHOW_DIFF_PARAMETER);
        // An absent value means no diff; a present value is true only for a case-insensitive
        // "true".
        if (showDiffString != null) {
            showDiff = Boolean.parseBoolean(showDiffString);
        }

        GitlabProject project = null;
        GitlabCommit commit = null;
        // Starts empty, so without showDiff every file list is left out of the context.
        List<GitlabCommitDiff> commitDiffs = new ArrayList<>();

        // Logged, then rethrown so execute records the failure for this connection and tries the
        // next one.
        try {
            project = gitlabApi.getProject(connection, projectId, false);
            commit = gitlabApi.getCommit(connection, project.getId(), commitHash);
            if (showDiff) {
                commitDiffs = gitlabApi.getCommitDiff(connection, project.getId(), commitHash);
            }
        } catch (Exception e) {
            log.error(String.format("error on fetching builds for key %s", projectId), e);
            throw e;
        }

        Map<String, Object> context = defaultVelocityContext();
        context.put("gitLabUrl", connection.getUrl());
        context.put("project", project);
        context.put("commit", commit);
        // Each category is set only when non-empty, so the template sees a missing key rather than
        // an empty list. The categories are not exclusive: a diff flagged both new and renamed
        // lands in both lists. The modified list holds diffs with none of the three flags.
        collectDiffFiles(context, commitDiffs, "addedFiles", GitlabCommitDiff::isNewFile);
        collectDiffFiles(context, commitDiffs, "deletedFiles", GitlabCommitDiff::isDeletedFile);
        collectDiffFiles(context, commitDiffs, "renamedFiles", GitlabCommitDiff::isRenamedFile);
        collectDiffFiles(context, commitDiffs, "modifiedFiles", diff ->
                !diff.isDeletedFile() && !diff.isRenamedFile() && !diff.isNewFile());

        return render("templates/commit-macro.vm", context);
    }

    private void collectDiffFiles(Map<String, Object> context, List<GitlabCommitDiff> commitDiffs, String name, Function<GitlabCommitDiff, Boolean> filter) {
        // Keeps the diffs for which filter returns true, in their original order.
        final List<GitlabCommitDiff> files = commitDiffs.stream().filter(filter::apply).collect(Collectors.toList());
        if (!files.isEmpty()) {
            context.put(name, files);
        }
    }

    @Override
    protected String getMacroErrorPrefix() {
        // Localized heading for this macro's error output.
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.commitmacro.error");
    }

}
