package at.alrelin.confluence.beans;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper object to construct the relative URL for user-configurable filters.<br />
 * Filters:<br />
 * <ul>
 * <li>result size - maximum entries per page</li>
 * <li>state - filter by milestone state</li>
 * <li>search - filter by search term</li>
 * <li>iIds - list of milestone internal IDs </li>
 * </ul>
 */
@Getter
@Setter
@Accessors(chain = true)
public class MilestonesFilterBuilder {
    /**
     * This is also the upper bound: build() sends zero, negative or larger values as 300.
     */
    private int maximumEntries = 300;

    private String search;
    private String state;
    private List<Integer> iIds;


    /**
     * Build the query
     *
     * @param baseQuery default query endpoint
     * @param page      page number to request
     * @return URL segment after baseURL endpoint
     */
    @SneakyThrows
    public String build(String baseQuery, int page) {
        Map<String, String> params = new HashMap<String, String>();

        // "all" in any letter case is left out rather than sent.
        if (StringUtils.isNotBlank(state) && !"all".equalsIgnoreCase(state)) {
            params.put("state", URLEncoder.encode(state.trim(), StandardCharsets.UTF_8.displayName()));
        }

        if (StringUtils.isNotBlank(search)) {
            params.put("search", URLEncoder.encode(search.trim(), StandardCharsets.UTF_8.displayName()));
        }

        if (CollectionUtils.isNotEmpty(iIds)) {
            // Null entries are skipped, and an empty or null list sends no iids at all.
            for (Integer iId : iIds) {
                if (iId == null) {
                    continue;
                }

                // repeat the key so that every internal ID is sent
                String previous = params.get("iids[]");
                // The map holds one value per key, so the repeats are packed into it. iIds 3 and 7
                // give the value "3&iids[]=7", rendered as iids[]=3&iids[]=7.
                params.put("iids[]", previous == null ? String.valueOf(iId) : previous + "&iids[]=" + iId);
            }
        }

        int perPage = (maximumEntries > 0 && maximumEntries < 300) ? maximumEntries : 300;

        params.put("per_page", String.format("%s", perPage));
        params.put("page", String.format("%s", page));

        StringBuilder tailUrl = new StringBuilder(baseQuery);
        boolean isFirst = true;

        // Values are never null here, unlike in the issue builder. The first key in HashMap order
        // gets '?'.
        for (String key : params.keySet()) {
            String value = params.get(key);
            String sep = "&";

            if (isFirst) {
                sep = "?";
                isFirst = false;
            }

            tailUrl.append(String.format("%s%s=%s", sep, key, value));
        }

        return tailUrl.toString();
    }

}
