/*
 * Calls the plugin's REST resources under /rest/gitlab/1.0 directly and checks their JSON, status
 * codes and plain-text errors. Connections are created through the same resource with connect(),
 * so the masking, ownership and admin-only rules are checked on the way in. The lookup tests then
 * answer from the GitLabServer stub. ok() asserts a 200 and parses the body, get() does this as a
 * plain user, and values() reduces a JSON array to one field's texts in order, so most assertions
 * compare ordered lists. The last tests cover choosing a connection by baseUrl, passing on GitLab
 * errors, and per-user survey records.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.HostTestSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.gitlab.GitLabServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestResourcesTest extends HostTestSupport {
    private static final String REST = "/rest/gitlab/1.0";
    /**
     * The user key of the account that submits surveys in the survey test; the config and survey
     * queries pass it as userKey.
     */
    private static final String ALICE = "8a7f808a0000000000000002";

    @BeforeEach
    void start() throws Exception {
        startHost();
        startGitLab();
        host.startHttp(0);
    }

    private HttpResponse<String> call(String method, String path, String user, String json) throws Exception {
        return http(method, REST + path, user, json);
    }

    /**
     * Fails with the body as message unless the status is 200, so callers receive parsed JSON only
     * for successes.
     */
    private JsonNode ok(String method, String path, String user, String json) throws Exception {
        HttpResponse<String> response = call(method, path, user, json);
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private JsonNode get(String path) throws Exception {
        return ok("GET", path, "alice", null);
    }

    /**
     * path() yields a missing node whose text is "" instead of throwing, so an item without the
     * field adds an empty string rather than failing here.
     */
    private static List<String> values(JsonNode array, String field) {
        List<String> values = new ArrayList<>();
        array.forEach(item -> values.add(item.path(field).asText()));
        return values;
    }

    /**
     * Sends only level, host type, URL and key, without title or enabled flag, and returns the raw
     * response so callers can check refusals.
     */
    private HttpResponse<String> connect(String user, String level, String url, String apiKey) throws Exception {
        return call("POST", "/config", user, "{\"level\":\"" + level + "\",\"hostType\":\"SERVER\",\"serverUrl\":\"" + url
                + "\",\"apiKey\":\"" + apiKey + "\"}");
    }

    @Test
    void configSavesMaskedConnectionsAndGlobalSettingsOnlyForTheAdministrator() throws Exception {
        // An anonymous request is refused with 401 before any configuration is read.
        assertEquals(401, call("GET", "/config/effective", null, null).statusCode());

        // The URL is saved with a trailing slash, which is trimmed: the stored serverUrl equals
        // the stub's URL without it.
        HttpResponse<String> saved = connect("admin", "GLOBAL", gitlab.getUrl() + "/", GitLabServer.TOKEN);
        JsonNode global = new ObjectMapper().readTree(saved.body());
        assertEquals("********", global.path("apiKey").asText());
        assertEquals(gitlab.getUrl(), global.path("serverUrl").asText());
        int id = global.path("id").asInt();
        // A plain user is refused with 500 when creating a global connection, deleting one or
        // saving global settings.
        assertEquals(500, connect("bob", "GLOBAL", "https://other.example.com", "k").statusCode());
        assertEquals(500, call("DELETE", "/config?id=" + id, "bob", null).statusCode());
        assertEquals(500, call("POST", "/config/global-settings", "bob", "{\"forbiddenSpaces\":[\"DS\"]}").statusCode());

        // For the administrator the list call answers with the global connection; a plain user
        // gets a null id.
        assertEquals(id, ok("GET", "/config", "admin", null).path("id").asInt());
        assertTrue(ok("GET", "/config", "bob", null).path("id").isNull());
        assertEquals("********", ok("GET", "/config/" + id, "admin", null).path("apiKey").asText());
        connect("alice", "PERSONAL", gitlab.getUrl(), "alice-key");
        // With userKey the administrator reads another user's connection, here the personal one
        // saved just before.
        assertEquals("PERSONAL", ok("GET", "/config?userKey=" + ALICE, "admin", null).path("level").asText());
        // the personal connection shadows the global one to the same server
        assertEquals(List.of("PERSONAL"), values(get("/config/effective").path("configurations"), "level"));

        ok("POST", "/config/global-settings", "admin", "{\"requestTimeout\":12,\"forbiddenSpaces\":[\"HR\"]}");
        // A plain user sees the saved timeout through the effective configuration.
        assertEquals(12, ok("GET", "/config/effective", "bob", null).path("globalSettings").path("requestTimeout").asInt());
        // checkSpace answers allowed=false only for the forbidden space key.
        assertFalse(get("/config/checkSpace/HR").path("allowed").asBoolean());
        assertTrue(get("/config/checkSpace/DS").path("allowed").asBoolean());

        // DELETE answers the removed connection, so its serverUrl can be checked.
        assertEquals(gitlab.getUrl(), ok("DELETE", "/config?id=" + id, "admin", null).path("serverUrl").asText());
        // After the delete, a user without personal connections has none left.
        assertEquals(0, ok("GET", "/config/effective", "bob", null).path("configurations").size());
    }

    @Test
    void checkConfigAnswersTheGitLabVersionOr400() throws Exception {
        // No @Produces here: for a wildcard Accept Jersey would pick XML, so the client asks for JSON
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + "/checkconfig"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"serverUrl\":\"" + gitlab.getUrl() + "\",\"apiKey\":\""
                        + GitLabServer.TOKEN + "\"}"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:x".getBytes())).build();
        HttpResponse<String> version = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The success body is GitLab's own JSON, with the version under gitlab_version.
        assertEquals("16.11.2-ee", new ObjectMapper().readTree(version.body()).path("gitlab_version").asText());

        HttpResponse<String> wrongToken = call("POST", "/checkconfig", "admin",
                "{\"serverUrl\":\"" + gitlab.getUrl() + "\",\"apiKey\":\"wrong\"}");
        // A rejected token turns into 400 with GitLab's status text wrapped as a JSON message.
        assertEquals(400, wrongToken.statusCode());
        assertEquals("{\"message\":\"401 Unauthorized\"}", wrongToken.body());
        HttpResponse<String> blankUrl = call("POST", "/checkconfig", "admin", "{\"serverUrl\":\"\",\"apiKey\":\"k\"}");
        assertEquals(400, blankUrl.statusCode());
        // A blank server URL is refused before contacting GitLab, with a plain-text body.
        assertEquals("Could not connect to Gitlab API due to invalid configuration", blankUrl.body());
    }

    @Test
    void projectLookupsAnswerFromGitLab() throws Exception {
        connect("admin", "GLOBAL", gitlab.getUrl(), GitLabServer.TOKEN);
        // Projects keep the stub's order, which is not sorted by name.
        assertEquals(List.of("Sandbox / Playground", "Acme / Platform / Billing API", "Acme / Web Shop"), values(get("/projects"), "name"));
        assertEquals("Acme / Web Shop", get("/projects?projectId=acme%2Fweb-shop").path("nameWithNamespace").asText());
        assertEquals(List.of("2"), values(get("/projects/search?text=bill"), "id"));
        // The branch search puts the "default" entry first, followed by the branch names in
        // alphabetical order.
        assertEquals("[\"default\",\"develop\",\"fix/cart-rounding\",\"main\"]", get("/projects/branches/search?projectId=1").toString());
        // text filters branch names by substring.
        assertEquals("[\"develop\"]", get("/projects/branches/search?projectId=acme%2Fweb-shop&text=dev").toString());
        // 2 is no milestone id: looked up again as an IID
        assertEquals("201", get("/projects/milestone?projectId=1&milestoneId=2").path("id").asText());
        HttpResponse<String> missing = call("GET", "/projects/milestone?projectId=1&milestoneId=999", "alice", null);
        // An id that is neither a milestone id nor an IID answers this message as plain text.
        assertEquals("Milestone with ID 999 not found", missing.body());
        // The milestone search matches "1" anywhere in the title.
        assertEquals(List.of("v1.1", "v1.2"), values(get("/projects/milestones/search?projectId=1&text=1"), "name"));
        assertEquals(List.of("601", "602"), values(get("/projects/snippets/search?projectId=1&text=check"), "id"));
        // Releases are keyed by tag, newest first.
        assertEquals(List.of("v1.2.0", "v1.1.0", "v1.0.0"), values(get("/projects/releases?projectId=acme%2Fweb-shop"), "key"));
    }

    @Test
    void issueLookupsAndChartAnswerFromGitLab() throws Exception {
        connect("admin", "GLOBAL", gitlab.getUrl(), GitLabServer.TOKEN);
        // issueId=4 is the project-level number; the answer carries the global id, 104.
        assertEquals("104", get("/projects/issues?projectId=acme%2Fweb-shop&issueId=4").path("id").asText());
        // Filtering by label keeps the order of the unfiltered list, minus the issues without the
        // label.
        assertEquals(List.of("6", "4", "1", "2"), values(get("/projects/issues/labels?projectId=1&label=bug"), "id"));
        assertEquals(List.of("6", "4", "3", "1", "2", "5"), values(get("/projects/issues/labels?projectId=1"), "id"));
        assertEquals(List.of("2"), values(get("/projects/issues/search?projectId=1&text=cart"), "id"));

        // With only a project, the chart returns all six issues.
        JsonNode all = ok("POST", "/projects/issues/chart", "alice", "{\"projectId\":\"1\"}");
        assertEquals(List.of("6", "4", "3", "1", "2", "5"), values(all, "iid"));
        assertEquals(List.of("false", "true", "false", "true", "true", "false"), values(all, "overdue"));
        // Index 4 is the fifth bar, the issue with IID 2, and its webUrl points at the stub.
        assertEquals(gitlab.getUrl() + "/acme/web-shop/-/issues/2", all.get(4).path("webUrl").asText());
        assertEquals(List.of("1", "4"), values(ok("POST", "/projects/issues/chart", "alice",
                "{\"projectId\":\"1\",\"milestoneId\":\"201\"}"), "iid"));
        // A date range alone keeps the issues overlapping it, regardless of milestone.
        assertEquals(List.of("4", "3", "1"), values(ok("POST", "/projects/issues/chart", "alice",
                "{\"projectId\":\"1\",\"fromDate\":\"01/03/2024\",\"toDate\":\"11/03/2024\"}"), "iid"));
        // Milestone and date filters combine, leaving one issue.
        assertEquals(List.of("4"), values(ok("POST", "/projects/issues/chart", "alice",
                "{\"projectId\":\"1\",\"milestoneId\":\"201\",\"fromDate\":\"05/03/2024\",\"toDate\":\"31/03/2024\"}"), "iid"));
        // issue 4 was created on the morning of the end date
        assertEquals(List.of("1", "4"), values(ok("POST", "/projects/issues/chart", "alice",
                "{\"projectId\":\"1\",\"milestoneId\":\"201\",\"toDate\":\"10/03/2024\"}"), "iid"));
    }

    @Test
    void groupsAndEpicsAnswerFromGitLab() throws Exception {
        connect("admin", "GLOBAL", gitlab.getUrl(), GitLabServer.TOKEN);
        // The group list includes subgroups, with their full path as name.
        assertEquals(List.of("Acme", "Acme / Platform", "Sandbox", "Acme / Platform / Tools"), values(get("/groups"), "name"));
        assertEquals("Acme / Platform", get("/groups?groupId=11").path("name").asText());
        // Epics are read per group id.
        assertEquals(List.of("Payment methods"), values(get("/groups/11/epics"), "name"));
    }

    @Test
    void lookupsNeedExactlyOneConnectionAndPassOnGitLab404() throws Exception {
        // With no connection, lookups fail with 500; the message shows null because no baseUrl was
        // passed.
        HttpResponse<String> none = call("GET", "/projects/search?text=web", "alice", null);
        assertEquals(500, none.statusCode());
        assertEquals("No suitable GitLab configuration found for base URL: null", none.body());

        connect("admin", "GLOBAL", gitlab.getUrl(), GitLabServer.TOKEN);
        // A second connection to another path on the same server makes a lookup without baseUrl
        // ambiguous.
        connect("admin", "GLOBAL", gitlab.getUrl() + "/other", GitLabServer.TOKEN);
        assertEquals("Multiple GitLab configurations found for base URL: null",
                call("GET", "/projects/search?text=web", "alice", null).body());
        // Passing baseUrl picks exactly one connection and the lookup succeeds.
        assertEquals(List.of("1"), values(get("/projects/search?text=web&baseUrl=" + gitlab.getUrl()), "id"));
        // snippets found on one server are not answered for the same project id on the other
        assertEquals(List.of("601", "602"), values(get("/projects/snippets/search?projectId=1&text=check&baseUrl=" + gitlab.getUrl()), "id"));
        assertFalse(call("GET", "/projects/snippets/search?projectId=1&text=check&baseUrl=" + gitlab.getUrl() + "/other", "alice", null)
                .body().contains("601"));

        // The project does not exist on the stub, so GitLab answers 404.
        HttpResponse<String> notFound = call("GET", "/projects/issues/search?projectId=999&text=x&baseUrl=" + gitlab.getUrl(), "alice", null);
        assertEquals(500, notFound.statusCode());
        // The 404 is passed on as 500, with the GitLab API URL that was requested as the body.
        assertEquals(gitlab.getUrl() + "/api/v4/projects/999/issues?search=x&in=title", notFound.body());
    }

    @Test
    void surveyIsRecordedPerUserAndOnlyTheAdministratorSeesAllOrResets() throws Exception {
        // Each submit adds one to the caller's submitCount, so a second submit answers 2; a close
        // by another user starts that user's cancelCount at 1.
        ok("POST", "/survey/submit/ZQeG8ZUT", "alice", null);
        assertEquals(2, ok("POST", "/survey/submit/ZQeG8ZUT", "alice", null).path("submitCount").asInt());
        assertEquals(1, ok("POST", "/survey/close/ZQeG8ZUT", "bob", null).path("cancelCount").asInt());

        // Filtering by the user's own key returns that user's single record.
        assertEquals(List.of(ALICE), values(get("/survey/ZQeG8ZUT?userKey=" + ALICE), "userKey"));
        // Another plain user asking for that key gets an empty list, and without userKey a plain
        // user also gets nothing.
        assertEquals(0, ok("GET", "/survey/ZQeG8ZUT?userKey=" + ALICE, "bob", null).size());
        assertEquals(0, get("/survey/ZQeG8ZUT").size());
        // The administrator sees one record per user, two in total.
        assertEquals(2, ok("GET", "/survey/ZQeG8ZUT", "admin", null).size());

        // A reset by a plain user leaves the records unchanged; only the administrator's reset
        // clears them.
        call("POST", "/survey/reset/ZQeG8ZUT", "bob", null);
        assertEquals(2, ok("GET", "/survey/ZQeG8ZUT", "admin", null).size());
        call("POST", "/survey/reset/ZQeG8ZUT", "admin", null);
        assertEquals(0, ok("GET", "/survey/ZQeG8ZUT", "admin", null).size());
    }
}
