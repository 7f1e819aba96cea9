/*
 * Renders one GitLab release of a project through the release template, optionally with the
 * commits or merge requests added since the release before it. doExecute resolves the project and
 * the release for the given tag. When either option is on, it loads all releases, finds the
 * previous one by release date and fetches the commits between the two tags. prepareMergeRequests
 * groups those commits under the merge requests that contain them. Either a commits list or a
 * merge-request map goes into the context, never both, along with the project, the server URL and
 * the release.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabCommit;
import at.alrelin.confluence.beans.apiwrapper.GitlabMergeRequest;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.beans.apiwrapper.GitlabRelease;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Named("releaseMacro")
@Slf4j
public class ReleaseMacro extends BaseGitLabMacro {
	public static final String TAG_PARAMETER = "tag";
	public static final String SHOW_MERGE_REQUESTS_PARAMETER = "showMergeRequests";
	public static final String SHOW_COMMITS_PARAMETER = "showCommits";
	public static final String COMMITS_COUNT_PARAMETER = "commitsCount";

	public ReleaseMacro(GitlabApi gitlabApi, ConfigurationManager configurationManager, LicenseManager licenseManager, I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider,
			@ComponentImport TemplateRenderer renderer) {
		super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
	}

	/**
	 * @see com.atlassian.confluence.renderer.radeox.macros.MacroUtils#defaultVelocityContext()
	 */
	@Override
	protected String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
		String projectId = URLDecoder.decode(parameters.get("project"), StandardCharsets.UTF_8.displayName());
		String tag = parameters.get(TAG_PARAMETER);
		if (StringUtils.isBlank(tag)) {
			// A blank or absent tag returns this plain message in place of rendered output, before
			// any API call is made.
			return "Please provide a valid tag";
		}
		if ("latest".equalsIgnoreCase(tag)) {
			// The word latest, in any case, is passed on as the permalink/latest path instead of
			// as a tag name.
			tag = "permalink/latest";
		}
		boolean showMergeRequests = getParameter(parameters, SHOW_MERGE_REQUESTS_PARAMETER, false);
		boolean showCommits = getParameter(parameters, SHOW_COMMITS_PARAMETER, false);
		// Caps the number of commits fetched between the two tags; 100 is passed as the fallback.
		int commitsCount = parseInt(parameters.get(COMMITS_COUNT_PARAMETER), 100, "error on parsing commits count");

		GitlabProject gitlabProject = gitlabApi.getProject(connection, projectId, false);
		GitlabRelease gitlabRelease = gitlabApi.getRelease(connection, gitlabProject.getId(), tag);
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		if (showCommits || showMergeRequests) {
			List<GitlabRelease> gitlabReleases = gitlabApi.getReleases(connection, gitlabProject.getId());
			// Sorted newest first, so the entry after the current release is the one released just
			// before it.
			gitlabReleases.sort(Comparator.comparing(GitlabRelease::getReleasedAt).reversed());
			int index = gitlabReleases.indexOf(gitlabRelease);
			// Example: with releases sorted as v3, v2, v1, release v2 sits at index 1 and v1 at
			// index 2 becomes the previous release. For v1 at index 2, the size 3 is not greater
			// than 3, so no commits or merge requests are loaded.
			if (gitlabReleases.size() > index + 1) {
				GitlabRelease previousRelease = gitlabReleases.get(index + 1);
				// Commits run from the previous tag to this tag and are limited to commitsCount.
				List<GitlabCommit> commits = gitlabApi.getCommits(connection, gitlabProject.getId(), previousRelease.getTagName(), gitlabRelease.getTagName(), commitsCount);
				if (showMergeRequests) {
					// With merge requests on, commits appear only inside the merge-request map;
					// with showCommits off, each merge request maps to an empty set.
					context.put("mergeRequests", prepareMergeRequests(gitlabApi, connection, gitlabProject.getId(), commits, showCommits));
				} else {
					context.put("commits", commits);
				}
			}
		}
		context.put("project", gitlabProject);
		context.put("gitLabUrl", connection.getUrl());
		context.put("release", gitlabRelease);
		return render("templates/release.vm", context);
	}

	/**
	 * Builds a map from each merge request to the listed commits it contains, calling the API once
	 * per commit. A merge request reached by several commits is kept as one entry through compute
	 * and HashMap key equality. A commit whose lookup throws is logged and skipped, so one failure
	 * leaves the rest of the map intact.
	 */
	private Map<GitlabMergeRequest, Set<GitlabCommit>> prepareMergeRequests(GitlabApi gitlabApi, GitlabConnection connection, int projectId, List<GitlabCommit> commits, boolean showCommits) {
		Map<GitlabMergeRequest, Set<GitlabCommit>> result = new HashMap<>();
		for (GitlabCommit commit : commits) {
			try {
				List<GitlabMergeRequest> mergeRequests = gitlabApi.getCommitMergeRequest(connection, projectId, commit.getId());
				mergeRequests.forEach(mergeRequest -> result.compute(mergeRequest, (mr, commitSet) -> {
					if (commitSet == null) {
						// The set is created the first time a merge request appears, even when
						// showCommits is off, so the key is present with an empty set.
						commitSet = new HashSet<>();
					}
					if (showCommits) {
						commitSet.add(commit);
					}
					return commitSet;
				}));
			} catch (Exception e) {
				log.error("Error while fetching merge requests for commit " + commit.getId(), e);
			}
		}
		return result;
	}

	@Override
	protected String getMacroErrorPrefix() {
		return i18nResolver.getText("at.alrelin.confluence.gitlab-api.release.error");
	}
}
