/*
 * Renders a page macro that lists the milestones of one GitLab project through the
 * milestones-macro template. doExecute reads the macro parameters and resolves the project from
 * the URL-decoded project parameter. It then fetches either one milestone by number or a list
 * filtered by state, search text and entry limit. Milestone descriptions are converted from
 * Markdown to HTML in place before the project, the milestones and the server URL go into the
 * Velocity context. Lookup failures are logged with the project key and rethrown to the caller.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.MilestonesFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabMilestone;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Named("milestonesMacro")
@Slf4j
public class MilestonesMacro extends BaseGitLabMacro {
	public static final String PROJECT_PARAMETER = "project";
	public static final String STATE_PARAMETER = "state";
	public static final String MILESTONE_ID_PARAMETER = "milestoneId";
	public static final String SEARCH_PARAMETER = "search";
	public static final String MAXIMUMENTRIES_PARAMETER = "maximumentries";

	@Autowired
	public MilestonesMacro(GitlabApi gitlabApi, ConfigurationManager configurationManager, LicenseManager licenseManager, @ComponentImport I18nResolver i18nResolver, @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
			@ComponentImport TemplateRenderer renderer) {
		super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
	}

	/**
	 * Executes the macro.
	 *
	 * @see com.atlassian.confluence.renderer.radeox.macros.MacroUtils#defaultVelocityContext()
	 */
	@Override
	protected String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {

		String projectId = parameters.get(PROJECT_PARAMETER);
		String state = parameters.get(STATE_PARAMETER);
		String search = parameters.get(SEARCH_PARAMETER);
		// Stays -1 only when the parameter holds text that is not an integer; an absent parameter
		// defaults to 50 below.
		int maximumEntries = -1;

		// A value of 0 or below selects the filtered-list path; a positive value selects the
		// single-milestone lookup.
		int milestoneId = -1;

		try {
			// An absent parameter passes null to parseInt, which throws NumberFormatException, so
			// the id stays -1.
			milestoneId = Integer.parseInt(parameters.get(MILESTONE_ID_PARAMETER));
		} catch (Exception e) {
			// ignore, milestone id not set
		}

		try {
			maximumEntries = Integer.parseInt(parameters.getOrDefault(MAXIMUMENTRIES_PARAMETER, String.valueOf(50)));
		} catch (Exception e) {
			// ignore, maximum entries not set
		}

		List<GitlabMilestone> milestones = null;
		GitlabProject project = null;

		try {
			// check input value
			if (!StringUtils.isNotBlank(projectId)) {
				throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-project-id"));
			}

			// Decodes percent-encoding, so a value such as group%2Fproj becomes group/proj before
			// the project lookup.
			projectId = java.net.URLDecoder.decode(projectId, java.nio.charset.StandardCharsets.UTF_8.displayName());
			project = gitlabApi.getProject(connection, projectId, false);

			if (milestoneId > 0) {
				try {
					// First treats the number as the milestone's global id.
					GitlabMilestone milestone = gitlabApi.getMilestone(connection, project.getId(), milestoneId);
					milestones = Collections.singletonList(milestone);
				} catch (Exception e) {
					log.warn("Could not get milestone, trying iid: " + milestoneId);
					// If the id lookup throws, the same number is retried as a project-level iid
					// through the filter, which returns a list that may hold zero or several
					// entries.
					MilestonesFilterBuilder filterBuilder = new MilestonesFilterBuilder().setIIds(Collections.singletonList(milestoneId));
					milestones = gitlabApi.getMilestones(connection, project.getId(), filterBuilder);
				}
			} else {
				MilestonesFilterBuilder filterBuilder = new MilestonesFilterBuilder().setState(state).setSearch(search).setMaximumEntries(maximumEntries);
				milestones = gitlabApi.getMilestones(connection, project.getId(), filterBuilder);
			}
			// Both paths end here, so an empty result from either one becomes an exception that
			// names the project.
			if (milestones.isEmpty()) {
				throw new GitLabApiException("No milestones found for project: " + project.getName());
			}
		} catch (Exception e) {
			// Logs the decoded key and rethrows the original exception, so the caller still sees
			// the real cause.
			log.error(String.format("error on fetching milestones for key %s", projectId), e);
			throw e;
		}

		milestones.forEach(milestone -> {
			if (StringUtils.isNotBlank(milestone.getDescription())) {
				milestone.setDescription(MarkdownToHTML.convertMarkdownToHtml(milestone.getDescription()));
			} else {
				// Blank descriptions are set to null, so the template receives no value instead of
				// whitespace.
				milestone.setDescription(null);
			}
		});

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("gitLabUrl", connection.getUrl());
		context.put("project", project);
		context.put("milestones", milestones);

		return render("templates/milestones-macro.vm", context);
	}

	@Override
	protected String getMacroErrorPrefix() {
		return i18nResolver.getText("at.alrelin.confluence.gitlab-api.milestonessmacro.error");
	}
}
