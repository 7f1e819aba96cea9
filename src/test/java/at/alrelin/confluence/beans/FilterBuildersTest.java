/*
 * Tests that the issue and milestone filter builders turn their setters into GitLab query
 * parameters, covering value mapping, trimming, defaults, rejected values and the page size. The
 * query helper splits each built URL into parameters for the checks.
 */
package at.alrelin.confluence.beans;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterBuildersTest {

    /**
     * Asserts the URL starts with base followed by "?", then splits on & and =; a repeated name is
     * joined with commas, so iids[]=3&iids[]=7 gives "3,7", and the -1 limit keeps an empty value
     * as "".
     */
    private static Map<String, String> query(String url, String base) {
        assertTrue(url.startsWith(base + "?"), url);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : url.substring(base.length() + 1).split("&")) {
            String[] kv = pair.split("=", -1);
            params.merge(kv[0], kv[1], (a, b) -> a + "," + b);
        }
        return params;
    }

    @Test
    void issueFilterMapsSortOrderDatesAndLabels() {
        IssueFilterBuilder filter = new IssueFilterBuilder()
                .setLabel(" bug ").setState("opened").setOrderBy("UpdatedAt").setSort("Ascending")
                .setFromDate("01%2F02%2F2024").setToDate("31/12/2024").setMaximumEntries(5);
        Map<String, String> params = query(filter.build("/projects/1/issues", 2).toString(), "/projects/1/issues");
        assertEquals("bug", params.get("labels"));
        assertEquals("opened", params.get("state"));
        assertEquals("updated_at", params.get("order_by"));
        assertEquals("asc", params.get("sort"));
        // The URL-encoded 01%2F02%2F2024 and the plain 31/12/2024 are both read as day/month/year
        // and sent as UTC midnight.
        assertEquals("2024-02-01T00:00:00Z", params.get("created_after"));
        assertEquals("2024-12-31T00:00:00Z", params.get("created_before"));
        assertEquals("5", params.get("per_page"));
        assertEquals("2", params.get("page"));
    }

    @Test
    void issueFilterDefaultsAndRejectedValues() {
        IssueFilterBuilder filter = new IssueFilterBuilder()
                .setLabel("   ").setOrderBy("title").setSort("whatever").setFromDate("2024-01-01").setMaximumEntries(500);
        Map<String, String> params = query(filter.build("/i", 1).toString(), "/i");
        assertFalse(params.containsKey("labels"));
        assertFalse(params.containsKey("state"));
        assertEquals("created_at", params.get("order_by"));
        assertEquals("desc", params.get("sort"));
        // An ISO-formatted date is not accepted and yields an empty value.
        assertEquals("", params.get("created_after"));
        // 500 falls back to 100, while 250 below is kept as given.
        assertEquals(100, filter.getMaximumEntries());
        assertEquals("100", params.get("per_page"));
        assertEquals(250, new IssueFilterBuilder().setMaximumEntries(250).getMaximumEntries());
    }

    @Test
    void milestonesFilterSendsIidsSearchAndStateButNotAll() {
        MilestonesFilterBuilder filter = new MilestonesFilterBuilder()
                .setIIds(Arrays.asList(3, null, 7)).setSearch(" v1 release ").setState("active").setMaximumEntries(20);
        Map<String, String> params = query(filter.build("/projects/1/milestones", 1), "/projects/1/milestones");
        assertEquals("3,7", params.get("iids[]"));
        // The search text is trimmed and its inner space encoded as +.
        assertEquals("v1+release", params.get("search"));
        assertEquals("active", params.get("state"));
        assertEquals("20", params.get("per_page"));

        // State all is left out of the query, and a maximum of 0 on page 3 gives per_page 300.
        params = query(new MilestonesFilterBuilder().setState("all").setMaximumEntries(0).build("/m", 3), "/m");
        assertFalse(params.containsKey("state"));
        assertEquals("300", params.get("per_page"));
        assertEquals("3", params.get("page"));
    }
}
