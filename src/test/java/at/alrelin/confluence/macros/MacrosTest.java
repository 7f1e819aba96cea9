/*
 * Checks the first group of macros by fetching /display/<space>/<macro>?<params> as a plain user
 * and searching the HTML for expected and excluded rows from the GitLabServer stub's data. Setup
 * only starts the host, the stub and HTTP, so each test decides its own licence and connection
 * state through connect(), which lets licenceConnectionAndSpaceGates walk through every gate in
 * order. connect() saves the connection as the administrator and then signs out, returning the
 * saved object so a test can change its token and save it again. page() does not check the status,
 * because several tests inspect error pages.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.HostTestSupport;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.service.GitLabConfigurationService;
import at.alrelin.confluence.service.GlobalSettingsService;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.gitlab.GitLabServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Part 1 of the macros, rendered on a page of the host (/display/SPACE/macro?params) as alice.
 */
class MacrosTest extends HostTestSupport {

    /**
     * Neither a licence nor a connection is set here, so the gate test can observe the host
     * without them.
     */
    @BeforeEach
    void start() throws Exception {
        startHost();
        startGitLab();
        host.startHttp(0);
    }

    /** Sets a licence and saves a global connection to the GitLab stand-in as admin. */
    private GitLabConfiguration connect(String token) {
        license();
        signIn("admin");
        GitLabConfiguration connection = new GitLabConfiguration();
        connection.setLevel(GitLabConfiguration.Level.GLOBAL);
        connection.setServerUrl(gitlab.getUrl());
        connection.setApiKey(token);
        GitLabConfiguration saved = bean(GitLabConfigurationService.class).save(connection);
        // Signing out after the save means nothing later in the test runs as the administrator
        // unless it signs in again.
        signIn(null);
        return saved;
    }

    private String page(String path) throws Exception {
        // The argument starts with the space key, for example "DS/gitlab-api-groups" or
        // "HR/gitlab-api-groups", so tests can target a forbidden space.
        return http("GET", "/display/" + path, "alice", null).body();
    }

    @Test
    void issuesAreFilteredByStateAndLabel() throws Exception {
        connect(GitLabServer.TOKEN);
        // state=opened and label=bug both apply, and showDescription adds each issue's rendered
        // description.
        String html = page("DS/gitlab-api-issues?project=acme%2Fweb-shop&state=opened&label=bug&showDescription=true");
        assertTrue(html.contains("<a href=\"" + gitlab.getUrl() + "/acme/web-shop/-/issues/1\">Checkout button unresponsive on mobile</a>"), html);
        assertTrue(html.contains("Login fails with special characters in password"), html);
        assertTrue(html.contains("Product images load slowly"), html);
        // An issue's labels are joined with ", " in one cell, followed by the assignee's cell.
        assertTrue(html.contains("bug, frontend</td><td>Anna Krause</td>"), html);
        assertTrue(html.contains("Tapping <strong>Pay now</strong> on iOS Safari"), html);
        // This bug is closed, so the state filter drops it.
        assertFalse(html.contains("Cart total rounds incorrectly"), html);
        // This issue is open but lacks the bug label.
        assertFalse(html.contains("Add wishlist feature"), html);
    }

    @Test
    void oneIssueByIidWithCommentsOrByIssueId() throws Exception {
        connect(GitLabServer.TOKEN);
        // issue=1 selects one issue by its project-level number, and showComments adds its notes.
        String html = page("DS/gitlab-api-issues?project=acme%2Fweb-shop&issue=1&showComments=true");
        assertTrue(html.contains("Checkout button unresponsive on mobile"), html);
        assertTrue(html.contains("<strong>Ben Meier</strong>"), html);
        assertTrue(html.contains("I can reproduce this on <strong>iOS 17</strong>."), html);
        // System notes get the extra class "system" so they can be styled apart from comments.
        assertTrue(html.contains("<div class=\"gitlab-note system\">"), html);
        assertFalse(html.contains("Product images load slowly"), html);

        // The issueid parameter is given together with the numeric project id; the row shows the
        // closed state and the milestone title.
        html = page("DS/gitlab-api-issues?project=1&issueid=2");
        assertTrue(html.contains("Cart total rounds incorrectly</a></td><td>closed</td>"), html);
        assertTrue(html.contains("<td>v1.1</td>"), html);
        assertFalse(html.contains("Checkout button unresponsive on mobile"), html);
    }

    @Test
    void projectsOneWithBranchesAndReleasesAllOrAGroups() throws Exception {
        connect(GitLabServer.TOKEN);
        // With both flags set, the project shows its last job, its branches (protected ones
        // marked) and its releases linked by tag.
        String html = page("DS/gitlab-api-projects?project=acme%2Fweb-shop&showBranches=true&showReleases=true");
        String web = gitlab.getUrl() + "/acme/web-shop";
        assertTrue(html.contains("<a href=\"" + web + "\">Acme / Web Shop</a>"), html);
        assertTrue(html.contains("Last job: <a href=\"" + web + "/-/jobs/904\">build</a>"), html);
        assertTrue(html.contains(">develop</a>"), html);
        assertTrue(html.contains(">main</a> (protected)"), html);
        assertTrue(html.contains("<a href=\"" + web + "/-/releases/v1.2.0\">1.2.0</a>"), html);
        assertTrue(html.contains(">1.0.0</a>"), html);

        // Without a project or group parameter, every project the token can see is listed.
        html = page("DS/gitlab-api-projects");
        assertTrue(html.contains("Acme / Web Shop") && html.contains("Acme / Platform / Billing API") && html.contains("Sandbox / Playground"), html);

        // group=11 limits the list to that group's projects, and showBuildStatus=false drops the
        // "Last job" line.
        html = page("DS/gitlab-api-projects?group=11&showBuildStatus=false");
        assertTrue(html.contains("Acme / Platform / Billing API"), html);
        // Tags are listed by name even when releases are not requested.
        assertTrue(html.contains("Tags: v0.1.0"), html);
        assertFalse(html.contains("Web Shop") || html.contains("Last job"), html);
    }

    @Test
    void mergeRequestsOpenedOnlyOrWithClosedAndMerged() throws Exception {
        connect(GitLabServer.TOKEN);
        // By default only opened merge requests are listed, drafts included.
        String html = page("DS/gitlab-api-merge-requests?project=acme%2Fweb-shop&showDescription=true");
        assertTrue(html.contains("<a href=\"" + gitlab.getUrl() + "/acme/web-shop/-/merge_requests/2\">Draft: Add wishlist endpoint</a>"), html);
        // The branch cell shows source and target joined by &rarr;, with the author in the next
        // cell.
        assertTrue(html.contains("develop &rarr; main</td>\n<td>Clara Doe</td>"), html);
        assertTrue(html.contains("<p>Implements #3.</p>"), html);
        // The merged and the closed merge request are both hidden by default.
        assertFalse(html.contains("Fix cart rounding") || html.contains("Experimental dark mode"), html);

        // showClosed adds closed merge requests but still leaves out merged ones.
        html = page("DS/gitlab-api-merge-requests?project=1&showClosed=true");
        assertTrue(html.contains("Experimental dark mode</a></td><td>closed</td>"), html);
        assertFalse(html.contains("Fix cart rounding"), html);

        // Merged ones need their own flag; with both flags all three states appear.
        html = page("DS/gitlab-api-merge-requests?project=1&showClosed=true&showMerged=true");
        assertTrue(html.contains("Fix cart rounding</a></td><td>merged</td>"), html);
        assertTrue(html.contains("Mobile checkout and docs for 1.2") && html.contains("Experimental dark mode"), html);
    }

    @Test
    void ciJobsUpToTheCount() throws Exception {
        connect(GitLabServer.TOKEN);
        // maxItemsShown=2 keeps the two newest jobs, 904 and 903, and drops 902.
        String html = page("DS/gitlab-api-builds?project=acme%2Fweb-shop&maxItemsShown=2");
        String jobs = gitlab.getUrl() + "/acme/web-shop/-/jobs/";
        assertTrue(html.contains("<a href=\"" + jobs + "904\">904</a></td><td>build</td>"), html);
        // A job row holds id link, name, stage and status, and the status cell's class is built
        // from the status.
        assertTrue(html.contains("<a href=\"" + jobs + "903\">903</a></td><td>deploy</td><td>deploy</td><td class=\"status-failed\">failed</td>"), html);
        // The commit column shows the short hash and title, followed by the author.
        assertTrue(html.contains("32d44ba6 Restructure docs and checkout module</td><td>Anna Krause</td>"), html);
        assertFalse(html.contains(jobs + "902"), html);
    }

    @Test
    void commitWithItsDiffFiles() throws Exception {
        connect(GitLabServer.TOKEN);
        String sha = "32d44ba6bc6786b45ed3cc15e478c57ca718161e";
        // showDiff groups the commit's changed files by kind of change.
        String html = page("DS/gitlab-api-commit?project=acme%2Fweb-shop&showDiff=true&commitHash=" + sha);
        assertTrue(html.contains("<a href=\"" + gitlab.getUrl() + "/acme/web-shop/-/commit/" + sha + "\">32d44ba6</a> Restructure docs and checkout module"), html);
        // The author e-mail's angle brackets are HTML-escaped.
        assertTrue(html.contains("Anna Krause &lt;anna.krause@acme.example&gt;"), html);
        assertTrue(html.contains("<h4>Added</h4><ul><li>docs/guide.adoc</li></ul>"), html);
        assertTrue(html.contains("<h4>Deleted</h4><ul><li>docs/old-notes.txt</li></ul>"), html);
        // A rename is shown as old path &rarr; new path.
        assertTrue(html.contains("<h4>Renamed</h4><ul><li>src/helpers.py &rarr; src/checkout.py</li></ul>"), html);
        assertTrue(html.contains("<h4>Modified</h4><ul><li>README.md</li></ul>"), html);
    }

    @Test
    void groupsTopLevelOrAGroupsSubgroups() throws Exception {
        connect(GitLabServer.TOKEN);
        // Without a group only top-level groups are listed, so the subgroup must be absent.
        String html = page("DS/gitlab-api-groups");
        assertTrue(html.contains("<a href=\"" + gitlab.getUrl() + "/groups/acme\">Acme</a></td><td>acme</td>"), html);
        assertTrue(html.contains(">Sandbox</a></td><td>sandbox</td>"), html);
        assertFalse(html.contains("Acme / Platform"), html);

        // group=10 lists that group's direct subgroups, leaving out the group itself and deeper
        // levels.
        html = page("DS/gitlab-api-groups?group=10");
        assertTrue(html.contains(">Acme / Platform</a></td><td>acme/platform</td>"), html);
        assertFalse(html.contains("Tools") || html.contains(">Acme</a>"), html);

        // showOnlyDirectGroups=false also includes nested subgroups.
        html = page("DS/gitlab-api-groups?group=10&showOnlyDirectGroups=false");
        assertTrue(html.contains(">Acme / Platform / Tools</a>"), html);
    }

    @Test
    void licenceConnectionAndSpaceGates() throws Exception {
        // The licence check comes first: without it every macro shows only the licence message.
        assertTrue(page("DS/gitlab-api-groups").contains("GitLab for Confluence has no valid licence."));

        license();
        // Licensed but with no connection, the error names the missing configuration.
        String html = page("DS/gitlab-api-issues?project=1");
        assertTrue(html.contains("<strong>Could not show GitLab issues:</strong> No valid configurations are found"), html);
        // The settings link is built from the host's absolute base URL, so it points at the
        // settings servlet.
        assertTrue(html.contains("<a href=\"" + bean(WebResourceUrlProvider.class).getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/gitlab/settings\">"), html);

        // A connection with a token the stub rejects passes the configuration gate, and GitLab's
        // 401 status text is shown.
        GitLabConfiguration connection = connect("wrong-token");
        html = page("DS/gitlab-api-projects");
        assertTrue(html.contains("<strong>Could not show GitLab projects:</strong> 401 Unauthorized"), html);
        // An authorization failure offers no settings link, unlike the missing-configuration case.
        assertFalse(html.contains("/plugins/servlet/gitlab/settings"), html);

        // Re-saving the connection and global settings needs the administrator again, because
        // connect() signed out.
        signIn("admin");
        connection.setApiKey(GitLabServer.TOKEN);
        bean(GitLabConfigurationService.class).save(connection);
        GlobalSettings settings = new GlobalSettings();
        settings.setForbiddenSpaces(Collections.singletonList("HR"));
        bean(GlobalSettingsService.class).save(settings);
        // The forbidden-space check blocks a space listed in forbiddenSpaces even with a working
        // connection, while other spaces still render.
        assertTrue(page("HR/gitlab-api-groups").contains("GitLab macros are not allowed in this space."));
        assertTrue(page("DS/gitlab-api-groups").contains(">Acme</a>"));
    }

    @Test
    void missingOrUnknownProjectAndBlankCommitHash() throws Exception {
        connect(GitLabServer.TOKEN);
        // An empty project parameter is caught before any GitLab call.
        assertTrue(page("DS/gitlab-api-issues?project=").contains("<strong>Could not show GitLab issues:</strong> Please provide a GitLab project."));
        // An unknown project reaches GitLab, and the stub's 404 is shown as "Resource is not
        // found".
        assertTrue(page("DS/gitlab-api-builds?project=acme%2Fno-such-project")
                .contains("<strong>Could not show GitLab jobs:</strong> Resource is not found"));
        assertTrue(page("DS/gitlab-api-commit?project=1&commitHash=0000000")
                .contains("<strong>Could not show the GitLab commit:</strong> Resource is not found"));
        // A blank commit hash yields a page whose body is only the plain message.
        String html = page("DS/gitlab-api-commit?project=1&commitHash=");
        // The offset 7 is the length of "<body>\n", so the substring is exactly the text between
        // the body tags.
        assertEquals("Please provide a valid commit hash", html.substring(html.indexOf("<body>\n") + 7, html.indexOf("\n</body>")));
    }
}
