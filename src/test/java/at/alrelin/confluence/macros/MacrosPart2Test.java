/*
 * Checks the second group of macros end to end: each test fetches a page that embeds one macro,
 * with the macro's parameters as the query string, and searches the returned HTML for links, text
 * and escaped markup built from the GitLabServer stub's data. Setup runs in a fixed order: the
 * host starts, then the stub, then a licence is set, then the administrator saves one global
 * connection to the stub's URL with the stub's token, and only then is HTTP opened. page() fetches
 * as a plain user and fails on any non-200 status. text() reads localized messages, so the error
 * checks follow the message bundle, and data() pulls the attribute values that the chart script
 * reads.
 */
package at.alrelin.confluence.macros;

import at.alrelin.confluence.HostTestSupport;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.service.GitLabConfigurationService;

import com.atlassian.sal.api.message.I18nResolver;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.gitlab.GitLabServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Release, milestones, issues Gantt chart, epic, snippet and repository file macros on a page of the host,
 * against the GitLab stand-in, with a licence.
 */
class MacrosPart2Test extends HostTestSupport {

    /**
     * Runs before every test, so each test starts from a licensed host with exactly one global
     * connection and needs no setup of its own.
     */
    @BeforeEach
    void startWithLicenceAndConnection() throws Exception {
        // The host and the stub must both be running before the connection is saved, because the
        // connection stores the stub's URL.
        startHost();
        startGitLab();
        license();
        // Saving a global connection goes through the service as the signed-in administrator; the
        // pages themselves are requested later as a plain user.
        signIn("admin");
        GitLabConfiguration connection = new GitLabConfiguration();
        connection.setLevel(GitLabConfiguration.Level.GLOBAL);
        // The server URL comes from the running stub, so the tests do not depend on which port it
        // received.
        connection.setServerUrl(gitlab.getUrl());
        connection.setApiKey(GitLabServer.TOKEN);
        bean(GitLabConfigurationService.class).save(connection);
        host.startHttp(0);
    }

    /**
     * The argument is the macro key followed by its query, for example
     * "gitlab-api-epic?group=10&epic=1", and it is appended to the DS space's display path.
     */
    private String page(String macroAndQuery) throws Exception {
        HttpResponse<String> response = http("GET", "/display/DS/" + macroAndQuery, "alice", null);
        // The body is passed as the failure message, so a failing status shows the error page the
        // host rendered.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Keys are relative to the plugin's message prefix, so "snippetmacro.error" is looked up as
     * "at.alrelin.confluence.gitlab-api.snippetmacro.error".
     */
    private String text(String key) {
        return bean(I18nResolver.class).getText("at.alrelin.confluence.gitlab-api." + key);
    }

    /**
     * Returns the raw value of the first data-<name>="..." attribute on the page, without
     * unescaping entities; the assertion fails with the attribute name if the page has no such
     * attribute.
     */
    private static String data(String page, String name) {
        // The value is captured as any run of characters other than a double quote, so an
        // attribute value containing a quote would not match.
        Matcher matcher = Pattern.compile("data-" + name + "=\"([^\"]*)\"").matcher(page);
        assertTrue(matcher.find(), name);
        return matcher.group(1);
    }

    @Test
    void releaseByTagWithCommitsOrMergeRequestsSinceThePreviousOneAndLatest() throws Exception {
        // With showCommits only, the release lists the commits since the previous tag; a commit
        // from the earlier release must not appear.
        String withCommits = page("gitlab-api-release?project=1&tag=v1.2.0&showCommits=true");
        assertTrue(withCommits.contains(">1.2.0</a>") && withCommits.contains("Author: Ben Meier"), withCommits);
        assertTrue(withCommits.contains("/acme/web-shop/-/commit/32d44ba6bc6786b45ed3cc15e478c57ca718161e\">32d44ba6</a>"), withCommits);
        assertTrue(withCommits.contains("Restructure docs and checkout module") && withCommits.contains("Fix checkout on mobile Safari"), withCommits);
        assertFalse(withCommits.contains("Prepare release 1.1"), withCommits);

        // The project is given by its URL-encoded path instead of its numeric id, so both forms
        // must resolve to the same project.
        String withMergeRequests = page("gitlab-api-release?project=acme%2Fweb-shop&tag=v1.2.0&showMergeRequests=true&showCommits=true");
        assertTrue(withMergeRequests.contains("!4 Mobile checkout and docs for 1.2</a> (merged)"), withMergeRequests);
        // With merge requests shown, each commit line is nested under its merge request as short
        // hash, title and author in parentheses.
        assertTrue(withMergeRequests.contains("8d03b9e5</a> Fix checkout on mobile Safari (Ben Meier)"), withMergeRequests);
        // A merge request that belongs to the earlier release must be left out.
        assertFalse(withMergeRequests.contains("Fix cart rounding"), withMergeRequests);

        // The tag "latest" must resolve to the newest tag and link it; since showCommits is not
        // set, the commit lines are absent.
        String latest = page("gitlab-api-release?project=1&tag=latest&showMergeRequests=true");
        assertTrue(latest.contains("/-/tags/v1.2.0\">v1.2.0</a>") && latest.contains("!4 Mobile checkout"), latest);
        assertFalse(latest.contains("Fix checkout on mobile Safari"), latest);
    }

    @Test
    void milestonesAllByStateAndOneById() throws Exception {
        // Without a state filter, milestones of every state are listed, together with a bold
        // label.
        String all = page("gitlab-api-milestones?project=acme%2Fweb-shop");
        assertTrue(all.contains("/acme/web-shop/-/milestones/2\">v1.2</a>"), all);
        assertTrue(all.contains(">v1.1</a>") && all.contains(">v2.0</a>") && all.contains("<strong>security</strong>"), all);

        // The closed filter keeps only the milestone that is closed and drops the two others.
        String closed = page("gitlab-api-milestones?project=1&state=closed");
        assertTrue(closed.contains(">v1.1</a>") && !closed.contains(">v1.2</a>") && !closed.contains(">v2.0</a>"), closed);

        // 201 is a real milestone id, so exactly that one milestone is shown.
        String byId = page("gitlab-api-milestones?project=1&milestoneId=201");
        assertTrue(byId.contains(">v1.2</a>") && !byId.contains(">v1.1</a>"), byId);
        // not a milestone id: the macro falls back to the iid
        String byIid = page("gitlab-api-milestones?project=1&milestoneId=3");
        assertTrue(byIid.contains(">v2.0</a>") && !byIid.contains(">v1.2</a>"), byIid);
    }

    @Test
    void ganttChartWithAMilestoneAndTheChartDataItsScriptPostsFor() throws Exception {
        // fromDate is written day first (RestResourcesTest uses "31/03/2024"), and maximumentries
        // becomes the chart's max attribute.
        String chart = page("gitlab-api-issues-gantt-chart?project=1&milestoneId=201&fromDate=01/03/2024&maximumentries=50");
        assertTrue(chart.contains("/acme/web-shop/-/milestones/2\">v1.2</a>"), chart);
        String url = data(chart, "url");
        // The page advertises an absolute URL built from the host's configured base URL rather
        // than the port the test server actually listens on.
        assertEquals("http://127.0.0.1:8090/rest/gitlab/1.0/projects/issues/chart", url);

        // the body as the page's script builds it from the data attributes
        String body = String.format("{\"projectId\":\"%s\",\"gitLabBaseUrl\":null,\"milestoneId\":\"%s\",\"maxEntries\":%s,\"fromDate\":\"%s\",\"toDate\":null}",
                data(chart, "project"), data(chart, "milestone"), data(chart, "max"), data(chart, "from"));
        // The body must match exactly: maxEntries is an unquoted number, while gitLabBaseUrl and
        // toDate are JSON null because the macro had no values for them.
        assertEquals("{\"projectId\":\"1\",\"gitLabBaseUrl\":null,\"milestoneId\":\"201\",\"maxEntries\":50,\"fromDate\":\"01/03/2024\",\"toDate\":null}", body);
        // Only the path from "/rest/" onward is kept, so http() sends the request to the running
        // test host and not to the advertised base URL.
        HttpResponse<String> response = http("POST", url.substring(url.indexOf("/rest/")), "alice", body);
        assertEquals(200, response.statusCode(), response.body());
        List<String> bars = new ArrayList<>();
        for (JsonNode issue : new ObjectMapper().readTree(response.body())) {
            // iid and overdue are printed with JsonNode.toString, so quotes would appear if they
            // were strings; the stub's URL is removed from webUrl so the expected text does not
            // depend on the port.
            bars.add(issue.get("iid") + " " + issue.get("overdue") + " " + issue.get("webUrl").asText().replace(gitlab.getUrl(), ""));
            // Every bar must end no earlier than it starts.
            assertTrue(issue.get("endDate").asLong() >= issue.get("startDate").asLong(), issue.toString());
        }
        // Only issues 1 and 4 fall in milestone 201 from the given date, and both are overdue;
        // they arrive in that order.
        assertEquals(List.of("1 true /acme/web-shop/-/issues/1", "4 true /acme/web-shop/-/issues/4"), bars);
    }

    @Test
    void epicWithItsIssues() throws Exception {
        // group=10 and epic=1 name the group and the epic's number, and maximumentries caps how
        // many issues are listed.
        String epic = page("gitlab-api-epic?group=10&epic=1&maximumentries=10");
        // The epic reference "&1" appears escaped as "&amp;1"; the counts line reports open and
        // closed issues separately.
        assertTrue(epic.contains("&amp;1 Checkout revamp</a> (opened)") && epic.contains("Open issues: 2 | Closed issues: 1"), epic);
        assertTrue(epic.contains("/acme/web-shop/-/issues/1\">Checkout button unresponsive on mobile</a>"), epic);
        assertTrue(epic.contains(">Invoice PDF misses the VAT number</a>") && epic.contains(">Cart total rounds incorrectly</a>"), epic);
        // An issue that is not linked to the epic must not be listed.
        assertFalse(epic.contains("Add wishlist feature"), epic);
    }

    @Test
    void projectPersonalAndMarkdownSnippets() throws Exception {
        // A project snippet shows a link with the file name and line count, its description
        // rendered as HTML, and then its content.
        String project = page("gitlab-api-snippet?project=1&snippetId=601&showDescription=true");
        assertTrue(project.contains("/acme/web-shop/-/snippets/601\">Checkout debug script</a> (debug_checkout.py, 5 lines)"), project);
        assertTrue(project.contains("<p>Prints the cart of an order.</p>") && project.contains("for item in orders.get(sys.argv[1]).cart:"), project);

        // With useSnippetId=true no project is needed, so a personal snippet is fetched by id
        // alone.
        String personal = page("gitlab-api-snippet?snippetId=611&useSnippetId=true");
        assertTrue(personal.contains("/-/snippets/611\">Git aliases</a>") && personal.contains("lg = log --oneline --graph"), personal);
        // The description is hidden because showDescription is not set.
        assertFalse(personal.contains("My git shortcuts"), personal);

        String markdown = page("gitlab-api-snippet?snippetId=612&useSnippetId=true");
        // The Markdown snippet's content is shown as a code block, not rendered.
        assertTrue(markdown.contains("<pre class=\"markdown\"><code>## Weekly sync"), markdown);
    }

    @Test
    void repositoryFileAsSourceMarkdownAndAsciiDoc() throws Exception {
        // The file is read at the develop branch; both the file link and the branch link use that
        // ref, and the branch link adds ref_type=heads.
        String source = page("gitlab-api-file?project=1&filePath=src%2Fmain.py&reference=develop");
        assertTrue(source.contains("/acme/web-shop/-/blob/develop/src/main.py\">main.py</a>"), source);
        assertTrue(source.contains("/acme/web-shop/-/tree/develop?ref_type=heads\">develop</a>"), source);
        // Source content is HTML-escaped, so its double quotes appear as &quot;.
        assertTrue(source.contains("app.run(host=&quot;127.0.0.1&quot;, port=8000, debug=True)"), source);

        // The file type value contains a space, sent as %20; reference=default resolves to the
        // project's default branch, which is main here.
        String markdown = page("gitlab-api-file?project=acme%2Fweb-shop&filePath=README.md&fileType=Mark%20Down&reference=default");
        assertTrue(markdown.contains("/-/blob/main/README.md\">README.md</a>"), markdown);
        assertTrue(markdown.contains("<p>The Acme web shop: catalogue, cart and checkout.</p>"), markdown);
        // A mermaid code block becomes a pre element with class mermaid, with its arrow's ">"
        // escaped.
        assertTrue(markdown.contains("<pre class=\"mermaid\">\ngraph LR\n    Browser --&gt; Shop[Web Shop]"), markdown);
        // A PlantUML block is replaced by an inline SVG, so neither the fence nor @startuml
        // remains.
        assertTrue(markdown.contains("<svg") && !markdown.contains("```plantuml") && !markdown.contains("@startuml"), markdown);

        // An AsciiDoc file without a reference is also read from main; the Wishlist section
        // heading is absent from the output.
        String asciiDoc = page("gitlab-api-file?project=1&filePath=docs%2Fguide.adoc&fileType=Ascii");
        assertTrue(asciiDoc.contains("/-/blob/main/docs/guide.adoc\">guide.adoc</a>") && !asciiDoc.contains("== Wishlist"), asciiDoc);
        // The PlantUML block right after the heading is replaced by SVG in place, keeping the
        // blank line in between.
        assertTrue(asciiDoc.contains("== Checkout flow\n\n<svg") && !asciiDoc.contains("[plantuml]"), asciiDoc);
        // A [mermaid] block is rewritten into a [source,mermaid] listing block with ----
        // delimiters.
        assertTrue(asciiDoc.contains("[source,mermaid]\n----\nstateDiagram-v2") && !asciiDoc.contains("[mermaid]"), asciiDoc);
        // a diagram block at the very start of the document
        String flow = page("gitlab-api-file?project=1&filePath=docs%2Fflow.adoc&fileType=Ascii");
        assertTrue(flow.contains("<svg") && !flow.contains("[plantuml]"), flow);
        String states = page("gitlab-api-file?project=1&filePath=docs%2Fstates.adoc&fileType=Ascii");
        assertTrue(states.contains("[source,mermaid]\n----\nstateDiagram-v2") && !states.contains("[mermaid]"), states);
    }

    @Test
    void harmlessMistakesAnswerTheMacrosMessages() throws Exception {
        // A tag of a single space counts as blank: the page shows only the plain message, not the
        // gitlab-error box.
        String blankTag = page("gitlab-api-release?project=1&tag=%20");
        assertTrue(blankTag.contains("\nPlease provide a valid tag\n") && !blankTag.contains("gitlab-error"), blankTag);

        String noSnippetId = page("gitlab-api-snippet?project=1");
        // Without any snippetId, the page shows the snippet error title followed by the generic
        // unexpected-error text.
        assertTrue(noSnippetId.contains(text("snippetmacro.error") + "</strong> " + text("unexpected.error")), noSnippetId);
        // A snippet id of 0 is treated as missing and gets its own message.
        assertTrue(page("gitlab-api-snippet?snippetId=0&useSnippetId=true").contains(text("gitlab-api-snippet.no-snippet-id")));
        // A project of 0 is reported as a missing project id even though the snippet id is valid.
        assertTrue(page("gitlab-api-snippet?project=0&snippetId=601").contains(text("issues-item.no-project-id")));

        // A zero group and a zero epic number both produce the same missing-group message.
        for (String groupAndEpic : new String[]{"group=0&epic=1", "group=10&epic=0"}) {
            String epic = page("gitlab-api-epic?" + groupAndEpic);
            assertTrue(epic.contains(text("epicsmacro.error") + "</strong> " + text("issues-item.no-group-id")), epic);
        }

        String unknownFile = page("gitlab-api-file?project=1&filePath=docs%2Fmissing.md");
        // A file the stub does not have is reported with the not-found text under the file macro's
        // error title.
        assertTrue(unknownFile.contains(text("filemacro.error") + "</strong> Resource is not found"), unknownFile);
    }
}
