/*
 * Lists GitLab groups through GitlabApi and renders them with groups-macro.vm. With a group
 * parameter it lists that group's subgroups instead. Both calls get the same entry count and the
 * same direct-only flag.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.components.LicenseManager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.gitlab.api.models.GitlabGroup;

/**
 * This Macro adds a possibility to list all the groups that the API-Token owner is part of.
 */
@Named("groupsMacro")
@Slf4j
public class GroupsMacro extends BaseGitLabMacro {
    public static final String SHOW_ONLY_DIRECT_GROUPS = "showOnlyDirectGroups";

    @Inject
    public GroupsMacro(GitlabApi gitlabApi,
                       ConfigurationManager configurationManager,
                       LicenseManager licenseManager,
                       @ComponentImport I18nResolver i18nResolver,
                       @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                       @ComponentImport TemplateRenderer renderer) {
        super(gitlabApi, configurationManager, licenseManager, i18nResolver, webResourceUrlProvider, renderer);
    }

    @Override
    public String doExecute(Map<String, String> parameters, String bodyContent, GitlabConnection connection, ConversionContext conversionContext) throws Exception {
        // The flag defaults to true only when the parameter is absent. Any present value other
        // than "true" (ignoring case) turns it off.
        boolean showOnlyDirectGroups = true;
        String showOnlyDirectGroupsString = parameters.get(SHOW_ONLY_DIRECT_GROUPS);
        if (showOnlyDirectGroupsString != null) {
            showOnlyDirectGroups = Boolean.parseBoolean(showOnlyDirectGroupsString);
        }
        // -1 is passed as the default here and is used below as the marker for "no group chosen".
        // count gets 100 as its default.
        Integer groupId = parseInt(parameters.get("group"), -1, "error on parsing group id");
        int count = parseInt(parameters.get("count"), 100, "error on parsing count");

        List<GitlabGroup> groups = null;
        // groupId is boxed, so it is compared with equals, not identity. Any value other than -1,
        // including 0, takes the subgroup path.
        if (!groupId.equals(-1)) {
            groups = gitlabApi.getGitlabSubGroups(connection, groupId, count, showOnlyDirectGroups);
        } else {
            groups = gitlabApi.getGitlabGroups(connection, count, showOnlyDirectGroups);
        }

        Map context = MacroUtils.defaultVelocityContext();
        context.put("groups", groups);

        return render("templates/groups-macro.vm", context);
    }

    @Override
    protected String getMacroErrorPrefix() {
        return i18nResolver.getText("at.alrelin.confluence.gitlab-api.groupsmacro.error");
    }
}
