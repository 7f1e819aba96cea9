/*
 * Renders one GitLab snippet through the snippet-macro template. The snippet is either a personal
 * one fetched by id alone or a project one fetched by project and snippet id. Both fetch helpers
 * reject ids of 0 or below, convert the description from Markdown to HTML, and log and rethrow any
 * failure. doExecute then adds the snippet to the Velocity context, together with a random element
 * id, a Markdown flag taken from the file name and the content's line count.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabSnippet;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.utils.MarkdownToHTML;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

@Named("snippetMacro")
@Slf4j
public class SnippetMacro extends BaseGitLabMacro {
	public static final String USE_SNIPPET_ID_PARAMETER = "useSnippetId";
	public static final String SNIPPET_ID_PARAMETER = "snippetId";

	@Inject
	public SnippetMacro(GitlabApi gitlabApi, ConfigurationManager configurationManager, LicenseManager licenseManager, I18nResolver i18nResolver, @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
			@ComponentImport TemplateRenderer renderer) {
		super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
	}

	/**
	 * @see com.atlassian.confluence.renderer.radeox.macros.MacroUtils#defaultVelocityContext()
	 */
	@Override
	public String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
		// A missing or non-numeric id makes parseInt throw NumberFormatException, which leaves
		// doExecute before any API call is made.
		int snippetId = Integer.parseInt(parameters.get(SNIPPET_ID_PARAMETER));
		// parseBoolean yields false for absent values, so description display and the
		// personal-snippet path stay off unless set to true.
		boolean showDescription = Boolean.parseBoolean(parameters.get("showDescription"));
		boolean useSnippetId = Boolean.parseBoolean(parameters.get(USE_SNIPPET_ID_PARAMETER));

		GitlabSnippet snippet = null;

		if (useSnippetId) {
			snippet = getPersonalSnippet(snippetId, connection);
		} else {
			// Read only on the project path, and here the project must be a numeric id.
			int projectId = Integer.parseInt(parameters.get("project"));
			snippet = getProjectSnippet(snippetId, projectId, connection);
		}

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("gitLabUrl", connection.getUrl());
		context.put("showDescription", showDescription);

		if (snippet != null) {
			context.put("snippet", snippet);
			// A fresh random id is generated on each render, so two snippets on one page get
			// distinct ids.
			context.put("uniqueId", UUID.randomUUID().toString());
			// The check ignores case, so README.MD counts as Markdown.
			context.put("isMarkDown", snippet.getFileName().toLowerCase().endsWith(".md"));
			// split drops trailing empty strings, so "a\nb\n" counts as 2 lines, and empty content
			// counts as 1.
			context.put("lineCount", snippet.getContent().split("\n").length);
		}

		return render("templates/snippet-macro.vm", context);
	}

	private GitlabSnippet getProjectSnippet(int snippetId, int projectId, GitlabConnection connection) throws GitLabApiException {
		try {
			// A bad value for either id raises the no-project-id message, even when only the
			// snippet id is at fault; the catch below logs it like any API error.
			if (projectId <= 0 || snippetId <= 0) {
				throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-project-id"));
			}
			GitlabSnippet snippet = gitlabApi.getSnippet(connection, projectId, snippetId);
			snippet.setDescription(MarkdownToHTML.toHTML(snippet.getDescription()));
			return snippet;
		} catch (Exception e) {
			log.error(String.format("error on fetching snippet %s for project %s", snippetId, projectId), e);
			// Rethrown after logging, so the caller sees the original exception.
			throw e;
		}
	}

	private GitlabSnippet getPersonalSnippet(int snippetId, GitlabConnection connection) throws GitLabApiException {
		try {
			if (snippetId <= 0) {
				// Uses its own message key for a missing snippet id, because no project is
				// involved on this path.
				throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.gitlab-api-snippet.no-snippet-id"));
			}
			GitlabSnippet snippet = gitlabApi.getSnippet(connection, snippetId);
			snippet.setDescription(MarkdownToHTML.toHTML(snippet.getDescription()));
			return snippet;
		} catch (Exception e) {
			log.error(String.format("error on fetching snippet %s", snippetId), e);
			throw e;
		}
	}

	@Override
	protected String getMacroErrorPrefix() {
		return i18nResolver.getText("at.alrelin.confluence.gitlab-api.snippetmacro.error");
	}
}
