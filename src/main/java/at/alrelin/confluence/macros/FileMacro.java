/*
 * Renders one file from a GitLab repository on a page. It reads the macro parameters, resolves the
 * project and ref through GitlabApi, and fetches the file. It then decodes the Base64 content as
 * UTF-8 and converts it to HTML for Markdown, or prepares diagram text for Ascii. The result and
 * its links go into a Velocity context, which is rendered with file-macro.vm. Fetch errors are
 * logged with the project id and rethrown; they are not turned into output here.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;
import at.alrelin.confluence.utils.AsciiUtil;
import at.alrelin.confluence.utils.MarkdownToHTML;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.models.GitlabRepositoryFile;

/**
 * This Macro adds a possibility to add source code files to the page easily.
 */
@Named("fileMacro")
@Slf4j
public class FileMacro extends BaseGitLabMacro {
    /**
     * Ref values treated as aliases for the project's own default branch. For example, "master" on
     * a project whose default branch is "develop" resolves to "develop".
     */
    public static final List<String> DEFAULT_BRANCHES = Collections.unmodifiableList(Arrays.asList("default", "main", "master"));

    @Inject
    public FileMacro(GitlabApi gitlabApi,
                     ConfigurationManager configurationManager,
                     LicenseManager licenseManager,
                     @ComponentImport I18nResolver i18nResolver,
                     @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                     @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    public String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        String projectId = parameters.get("project");
        String path = parameters.get("filePath");
        String ref = parameters.get("reference");
        // The explicit fileType parameter wins, with "Mark Down" normalised to "MarkDown". Without
        // it, the isMarkDown flag can still select MarkDown, and otherwise the type stays "None".
        // Only "MarkDown" and "Ascii" change the content further down.
        String fileType = "None";
        String type = parameters.get("fileType");
        if ( type != null) {
            if (type.equals("Mark Down")) {
                fileType = "MarkDown";
            } else {
                fileType = type;
            }
        } else {
            if (parameters.containsKey("isMarkDown") && Boolean.parseBoolean(parameters.get("isMarkDown"))) {
                fileType = "MarkDown";
            }
        }

        // Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
        // so a missing flag means false.
        boolean showOnlyContent = Boolean.parseBoolean(parameters.get("showOnlyContent"));
        boolean hideContent = Boolean.parseBoolean(parameters.get("hideContent"));
        String fileName = parameters.get("fileName");

        GitlabRepositoryFile gitlabRepositoryFile = null;
        GitlabProject gitlabProject = null;
        try {
            // A blank project id fails here, before any API call, with a localised message.
            if (!StringUtils.isNotBlank(projectId)) {
                throw new GitLabApiException(i18nResolver.getText("at.alrelin.confluence.gitlab-api.issues-item.no-project-id"));
            }
            // The id and path may arrive URL-encoded, so "group%2Frepo" becomes "group/repo"
            // before the lookup.
            projectId = URLDecoder.decode(projectId, StandardCharsets.UTF_8.displayName());
            path = URLDecoder.decode(path, StandardCharsets.UTF_8.displayName());

            gitlabProject = gitlabApi.getProject(connection, projectId, false);
            // A missing ref, or one of DEFAULT_BRANCHES, is replaced by the project's default
            // branch; any other ref is used as given.
            ref = (ref == null) || DEFAULT_BRANCHES.contains(ref) ? gitlabProject.getDefaultBranch() : ref;
            gitlabRepositoryFile = gitlabApi.getRepositoryFile(connection, gitlabProject.getId(), path, ref);
        } catch (Exception e) {
            log.error(String.format("error on fetching file content for key %s", projectId), e);
            throw e;
        }

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("gitLabUrl", connection.getUrl());

        // When no file came back, the context holds only gitLabUrl and the template is rendered
        // without content.
        if (gitlabRepositoryFile != null) {

            String content = gitlabRepositoryFile.getContent();
            // The file API returns content Base64-encoded, so it is decoded to bytes and read as
            // UTF-8 before any conversion.
            content = new String(DatatypeConverter.parseBase64Binary(content), StandardCharsets.UTF_8);

            if ("MarkDown".equals(fileType)) {
                content = MarkdownToHTML.convertMarkdownToHtml(content);
            } else if ("Ascii".equals(fileType)) {
                content = prepareAsciiContent(content);
            }
            context.put("content", content);
            context.put("showOnlyContent", showOnlyContent);
            context.put("hideContent", hideContent);
            // A non-blank fileName parameter replaces the repository file name as the displayed
            // path.
            context.put("path", StringUtils.isBlank(fileName) ? gitlabRepositoryFile.getFileName() : fileName);
            context.put("uniqueId", UUID.randomUUID().toString());
            context.put("fileType", fileType);
            // This counts the converted content, so Markdown is counted as HTML lines. split drops
            // trailing empty strings: "a\nb\n" gives 2, and empty content gives 1.
            context.put("lineCount", content.split("\n").length);
            // The blob link uses the ref reported in the file response, e.g.
            // <webUrl>/-/blob/main/docs/a.md.
            context.put("url", String.format("%s/-/blob/%s/%s", gitlabProject.getWebUrl(), gitlabRepositoryFile.getRef(), gitlabRepositoryFile.getFilePath()));
            context.put("projectName", gitlabProject.getName());
            context.put("projectUrl", gitlabProject.getWebUrl());
            context.put("branch", gitlabRepositoryFile.getRef());
            context.put("branchUrl",
                    String.format("%s/-/tree/%s?ref_type=heads", gitlabProject.getWebUrl(), gitlabRepositoryFile.getRef()));
        }
        return render("templates/file-macro.vm", context);
    }

    /**
     * The PlantUML pass runs first and the Mermaid pass works on its output. A new AsciiUtil is
     * made for each call.
     */
    protected String prepareAsciiContent(String content) {
        AsciiUtil asciiUtil = new AsciiUtil();
        String result = asciiUtil.preparePlantUmlContent(content);
        result = asciiUtil.prepareMermaidContent(result);
        return result;
    }

    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.filemacro.error");
    }
}
