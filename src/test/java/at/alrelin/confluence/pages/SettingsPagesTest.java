/*
 * Checks the administrator settings servlet and the personal connections page over HTTP. Test data
 * is created the way the pages' scripts create it, by POSTing connection JSON to
 * /rest/gitlab/1.0/config as the owning user and global settings as the administrator. The pages
 * are then fetched and searched for table rows, which must show the API key masked and never the
 * secret itself. Access rules are covered too: anonymous users are redirected to login, plain
 * users get 403, and the personal page and its link depend on the licence.
 */
package at.alrelin.confluence.pages;

import at.alrelin.confluence.HostTestSupport;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsPagesTest extends HostTestSupport {
    private static final String SETTINGS = "/plugins/servlet/gitlab/settings";
    private static final String PERSONAL = "/users/gitlab-personal-settings.action";

    @BeforeEach
    void start() throws Exception {
        // Only the host and HTTP are started; these pages never call GitLab, so no stub is needed.
        startHost().startHttp(0);
    }

    // The JSON the pages' scripts send to /config
    private void connection(String user, String level, String title, String url, String apiKey) throws Exception {
        // The user argument becomes the connection's owner, and level chooses between a global and
        // a personal connection.
        HttpResponse<String> saved = http("POST", "/rest/gitlab/1.0/config", user, "{\"title\":\"" + title + "\",\"serverUrl\":\"" + url
                + "\",\"apiKey\":\"" + apiKey + "\",\"level\":\"" + level + "\",\"hostType\":\"SERVER\",\"enabled\":true}");
        // The save must succeed, otherwise the page checks below would fail for an unrelated
        // reason.
        assertEquals(200, saved.statusCode(), saved.body());
    }

    @Test
    void settingsServletSendsAnonymousToLoginRefusesPlainUsersAndShowsTheAdministratorItsData() throws Exception {
        // The query string must survive the login round trip.
        HttpResponse<String> anonymous = http("GET", SETTINGS + "?tab=1", null, null);
        assertEquals(302, anonymous.statusCode());
        // The login destination is the full original URL, base URL, path and query, URL-encoded as
        // UTF-8.
        assertEquals("http://127.0.0.1:8090/login.action?os_destination="
                        + URLEncoder.encode(host.getBaseUrl() + SETTINGS + "?tab=1", StandardCharsets.UTF_8),
                anonymous.headers().firstValue("Location").orElse(null));

        HttpResponse<String> plain = http("GET", SETTINGS, "bob", null);
        // A signed-in user who is not an administrator is refused with a fixed plain-text body.
        assertEquals(403, plain.statusCode());
        assertEquals("You don't have permissions", plain.body());

        connection("admin", "GLOBAL", "Company GitLab", "https://gitlab.example.com", "global-secret");
        connection("alice", "PERSONAL", "Alice GitLab", "https://alice.example.com", "alice-secret");
        // The saved settings supply the timeout, the allowed and forbidden space lists, and one
        // macro default used by the checks below.
        assertEquals(200, http("POST", "/rest/gitlab/1.0/config/global-settings", "admin", "{\"requestTimeout\":45,\"allowedSpaces\":[\"DS\"],"
                + "\"forbiddenSpaces\":[\"HR\"],\"macroSettings\":{\"gitlab-api-issues\":{\"state\":\"opened\"}}}").statusCode());

        HttpResponse<String> page = http("GET", SETTINGS, "admin", null);
        assertEquals(200, page.statusCode());
        String html = page.body();
        // Columns are title, URL, level, owner, host type and the masked key.
        assertTrue(html.contains("<td>Company GitLab</td><td>https://gitlab.example.com</td><td>GLOBAL</td><td>admin</td><td>SERVER</td><td>********</td>"), html);
        assertTrue(html.contains("<td>Alice GitLab</td><td>https://alice.example.com</td><td>PERSONAL</td><td>alice</td><td>SERVER</td><td>********</td>"), html);
        // No saved API key may leak anywhere on the page.
        assertFalse(html.contains("secret"));
        assertTrue(html.contains("value=\"45\""));
        // Space keys are shown together with their space names.
        assertTrue(html.contains("DS (Demonstration Space)"));
        assertTrue(html.contains("HR (Human Resources)"));
        // BOOLEAN, INT and ENUM parameters with the saved default selected; strings, hidden and ignored ones left out
        assertTrue(html.contains("<option value=\"opened\" selected=\"selected\">opened</option>"), html);
        assertTrue(html.contains("data-macro=\"gitlab-api-release\" data-param=\"showCommits\""));
        assertTrue(html.contains("data-macro=\"gitlab-api-release\" data-param=\"commitsCount\""));
        assertTrue(html.contains("data-macro=\"gitlab-api-snippet\" data-param=\"showDescription\""));
        assertFalse(html.contains("data-param=\"tag\""));
        assertFalse(html.contains("data-param=\"useSnippetId\""));
        assertFalse(html.contains("data-param=\"project\""));
        assertFalse(html.contains("data-param=\"isMarkDown\""));
    }

    @Test
    void personalPageListsOnlyTheSignedInUsersOwnConnections() throws Exception {
        connection("admin", "GLOBAL", "Company GitLab", "https://gitlab.example.com", "global-secret");
        connection("alice", "PERSONAL", "Alice GitLab", "https://alice.example.com", "alice-secret");
        connection("bob", "PERSONAL", "Bob GitLab", "https://bob.example.com", "bob-secret");

        String alice = http("GET", PERSONAL, "alice", null).body();
        // The personal table has no level or owner columns, unlike the administrator's.
        assertTrue(alice.contains("<td>Alice GitLab</td><td>https://alice.example.com</td><td>SERVER</td><td>********</td>"), alice);
        // Neither another user's personal connection nor the global one appears.
        assertFalse(alice.contains("Bob GitLab") || alice.contains("Company GitLab") || alice.contains("secret"));

        String bob = http("GET", PERSONAL, "bob", null).body();
        assertTrue(bob.contains("<td>Bob GitLab</td><td>https://bob.example.com</td><td>SERVER</td><td>********</td>"), bob);
        assertFalse(bob.contains("Alice GitLab") || bob.contains("Company GitLab"));
    }

    @Test
    void personalSettingsLinkAndPageNeedALicence() throws Exception {
        // Without a licence the link to the personal page is absent from the home page, and the
        // page itself shows the licence message.
        assertFalse(http("GET", "/", "alice", null).body().contains(PERSONAL));
        assertTrue(http("GET", PERSONAL, "alice", null).body().contains("has no valid licence"));

        license();
        // Once licensed, the home page links the personal page under its title.
        assertTrue(http("GET", "/", "alice", null).body().contains("<a href=\"" + PERSONAL + "\">My GitLab connections</a>"));
        assertFalse(http("GET", PERSONAL, "alice", null).body().contains("has no valid licence"));
    }
}
