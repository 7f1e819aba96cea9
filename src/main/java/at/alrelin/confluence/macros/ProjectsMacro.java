/*
 * Renders a page macro that lists GitLab projects through the projects-macro template, optionally
 * with the latest job, the branches and the releases of each project. doExecute picks the projects
 * in one of three ways: one project from the URL-decoded project parameter, the projects of a
 * group when a group id is given, or a general project list capped by count. It then makes one
 * extra API call per project for each enabled option and stores the non-empty results in maps
 * keyed by project. The projects, the detail flag and the three maps go into the Velocity context.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabBranch;
import at.alrelin.confluence.beans.apiwrapper.GitlabJob;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Named("projectsMacro")
public class ProjectsMacro extends BaseGitLabMacro {
	public static final String SHOW_DETAILS_PARAMETER = "showDetails";
	public static final String SHOW_BUILD_STATUS_PARAMETER = "showBuildStatus";
	public static final String SHOW_BRANCHES_PARAMETER = "showBranches";
	public static final String SHOW_RELEASES_PARAMETER = "showReleases";

	public static final String PROJECT_PARAMETER = "project";

	@Inject
	public ProjectsMacro(GitlabApi gitlabApi, ConfigurationManager configurationManager, LicenseManager licenseManager, @ComponentImport I18nResolver i18nResolver, @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
			@ComponentImport TemplateRenderer renderer) {
		super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
	}

	/**
	 * @see com.atlassian.confluence.renderer.radeox.macros.MacroUtils#defaultVelocityContext()
	 */
	@Override
	public String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
		String projectId = parameters.get(PROJECT_PARAMETER);
		// Details and build status default to on, and branches and releases to off; an absent
		// parameter keeps the default. parseBoolean returns true only for "true" in any case, so a
		// value such as "yes" turns an option off.
		boolean showDetails = true;
		String showDetailsString = parameters.get(SHOW_DETAILS_PARAMETER);
		if (showDetailsString != null) {
			showDetails = Boolean.parseBoolean(showDetailsString);
		}
		boolean showBuildStatus = true;
		String showBuildStatusString = parameters.get(SHOW_BUILD_STATUS_PARAMETER);
		if (showBuildStatusString != null) {
			showBuildStatus = Boolean.parseBoolean(showBuildStatusString);
		}
		boolean showBranches = false;
		String showBranchesString = parameters.get(SHOW_BRANCHES_PARAMETER);
		if (showBranchesString != null) {
			showBranches = Boolean.parseBoolean(showBranchesString);
		}
		boolean showReleases = false;
		String showReleasesString = parameters.get(SHOW_RELEASES_PARAMETER);
		if (showReleasesString != null) {
			showReleases = Boolean.parseBoolean(showReleasesString);
		}

		// -1 and 100 are passed as the fallbacks for absent or unparsable values; -1 later means
		// that no group was chosen.
		int groupId = parseInt(parameters.get("group"), -1, "error on parsing group id");
		int count = parseInt(parameters.get("count"), 100, "error on parsing count");

		List<GitlabProject> projects = null;
		Map<GitlabProject, GitlabJob> builds = new HashMap<>();
		Map<GitlabProject, List<GitlabBranch>> branches = new HashMap<>();
		Map<GitlabProject, List<GitlabRelease>> releases = new HashMap<>();

		// A project parameter takes precedence, and group and count are then ignored.
		if (StringUtils.isNotBlank(projectId)) {
			projectId = java.net.URLDecoder.decode(projectId, java.nio.charset.StandardCharsets.UTF_8.displayName());
			projects = new ArrayList<>();
			// The single project is wrapped in a list, so the loops below and the template handle
			// one project and many in the same way.
			projects.add(gitlabApi.getProject(connection, projectId, true));
		} else {
			// With group 42 and count 20, getGroupProjects is called with 42 and 20; with no
			// group, getProjects is called with 20.
			projects = groupId == -1 ? gitlabApi.getProjects(connection, count, true) : gitlabApi.getGroupProjects(connection, groupId, count);
		}

		// Each enabled option costs one call per project, so 30 projects with all three options on
		// make 90 calls after the listing.
		if (showBuildStatus) {
			for (GitlabProject pr : projects) {
				// Asks for a single job and keeps only the first one; a project with no jobs gets
				// no map entry, so a lookup for it returns null.
				List<GitlabJob> buildList = gitlabApi.getBuilds(connection, pr.getId(), 1);
				if (!buildList.isEmpty()) {
					builds.put(pr, buildList.get(0));
				}
			}
		}
		if (showBranches) {
			for (GitlabProject pr : projects) {
				List<GitlabBranch> branchesList = gitlabApi.getBranches(connection, pr.getId());
				// Only non-empty lists are stored, following the same rule as the builds map.
				if (!branchesList.isEmpty()) {
					branches.put(pr, branchesList);
				}
			}
		}
		if (showReleases) {
			for (GitlabProject pr : projects) {
				List<GitlabRelease> releasesList = gitlabApi.getReleases(connection, pr.getId());
				if (!releasesList.isEmpty()) {
					releases.put(pr, releasesList);
				}
			}
		}

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("projects", projects);
		context.put("detail", showDetails);
		context.put("builds", builds);
		context.put("branches", branches);
		context.put("releases", releases);

		return render("templates/projects-macro.vm", context);
	}

	@Override
	protected String getMacroErrorPrefix() {
		return i18nResolver.getText("at.alrelin.confluence.gitlab-api.projectsmacro.error");
	}
}
