package at.alrelin.confluence.beans;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

/**
 * Helper object to construct the relative URL for user-configurable filters.<br />
 * Filters:<br />
 * <ul>
 * <li>result size - maximum entries per page</li>
 * <li>label - filter by issue label, when specified</li>
 * <li>state - filter by issue state</li>
 * <li>orderBy - sort by last updated date, or by creation date (default)</li>
 * <li>sort - sort in ascending or descending order</li>
 * <li>fromDate - filter issue list in which created date is after provided date</li>
 * <li>toDate - filter issue list in which created date is before provided date</li>
 * </ul>
 */
@Setter
@Getter
@Accessors(chain = true)
public class IssueFilterBuilder {
    /**
     * setMaximumEntries accepts 1 to 299, but build() caps per_page at DEFAULT_ENTRIES, so 250 is
     * sent as 100.
     */
    public static final int MAX_ENTRIES = 300;
    public static final int DEFAULT_ENTRIES = 100;

    private int maximumEntries;
    private String label;
    private String state;
    private String orderBy;
    private String sort;
    private String fromDate;
    private String toDate;

    /**
     * Stores the value unchecked. build() still replaces out-of-range values with DEFAULT_ENTRIES.
     */
    public IssueFilterBuilder(int maximumEntries) {
        this.maximumEntries = maximumEntries;
    }

    public IssueFilterBuilder() {
        this.label = null;
        this.orderBy = null;
        this.state = null;
        this.sort = null;
        this.maximumEntries = DEFAULT_ENTRIES;
    }

    /**
     * Filter by multiple labels, separated by comma.
     *
     * @param label comma-separated labels; blank values are ignored
     * @return this builder
     */
    public IssueFilterBuilder setLabel(String label) {
        // A null or whitespace-only label is ignored and the previous value is kept, so this
        // setter cannot clear a label.
        if (label != null && !label.replaceAll("\\s+", "").isEmpty()) {
            this.label = label;
        }

        return this;
    }

    public IssueFilterBuilder setMaximumEntries(int maximumEntries) {
        if (maximumEntries > 0 && maximumEntries < MAX_ENTRIES) {
            this.maximumEntries = maximumEntries;
        }

        return this;
    }

    /**
     * Build the query string.
     * State is null by default. When non-null the following values are allowed:<br />
     * <ul>
     * <li>all: return all issues not interfering with search (default)</li>
     * <li>opened: return only opened issues</li>
     * <li>closed: return only closed issues</li>
     * </ul>
     * <p>
     * Sort:<br />
     * - ascending or descending sort<br />
     * - default is descending for created or updated date<br />
     * <p>
     * Date:<br />
     * - date when format is DD/MM/YYYY
     * - filter entries based on the date where the issue was created<br />
     *
     * @param baseQuery default query endpoint
     * @param page      page number to request
     * @return URL segment after baseURL endpoint
     */
    @SneakyThrows
    public StringBuilder build(String baseQuery, int page) {
        Map<String, String> params = new HashMap<String, String>();

        if (label != null && !label.trim().isEmpty()) {
            // Encoding turns the separating commas into %2C as well.
            params.put("labels", URLEncoder.encode(label.trim(), StandardCharsets.UTF_8.displayName()));
        }

        if (state != null && !state.trim().isEmpty()) {
            params.put("state", URLEncoder.encode(state.trim(), StandardCharsets.UTF_8.displayName()));
        }

        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String orderByValue;
            // Any other non-blank value falls back to created_at.
            if (orderBy.trim().equals("UpdatedAt") || orderBy.trim().equals("updated_at")) {
                orderByValue = "updated_at";
            } else {
                orderByValue = "created_at";
            }

            params.put("order_by", orderByValue);
        }

        if (sort != null && !sort.trim().isEmpty()) {
            String sortValue;
            // Anything other than Ascending or asc sorts descending.
            if (sort.trim().equals("Ascending") || sort.trim().equals("asc")) {
                sortValue = "asc";
            } else {
                sortValue = "desc";
            }

            params.put("sort", sortValue);
        }

        if (fromDate != null && !fromDate.trim().isEmpty()) {
            // An unparseable date yields null, and the loop below then sends the key with an empty
            // value.
            params.put("created_after", convertDateToISO8601(fromDate));
        }

        if (toDate != null && !toDate.trim().isEmpty()) {
            params.put("created_before", convertDateToISO8601(toDate));
        }

        // For example, 50 stays 50, while 0 or 250 become 100.
        int perPage = (maximumEntries > 0 && maximumEntries < DEFAULT_ENTRIES) ? maximumEntries : DEFAULT_ENTRIES;

        params.put("per_page", String.format("%s", perPage));
        params.put("page", String.format("%s", page));

        StringBuilder tailUrl = new StringBuilder(baseQuery);
        boolean isFirst = true;

        // HashMap order is unspecified, so parameter order varies. Whichever key comes first gets
        // '?', which assumes baseQuery has no query string yet.
        for (String key : params.keySet()) {
            String value = params.get(key);
            value = value == null ? "" : value;

            String sep = "&";

            if (isFirst) {
                sep = "?";
                isFirst = false;
            }

            tailUrl.append(String.format("%s%s=%s", sep, key, value));
        }

        return tailUrl;
    }

    @SneakyThrows
    public String convertDateToISO8601(String date) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }

        // Decoding first lets an already encoded value, with %2F for the slashes, still match
        // dd/MM/yyyy.
        date = URLDecoder.decode(date.trim(), StandardCharsets.UTF_8.displayName());

        try {
            // Define the input date format
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

            // Parse the input date string to LocalDate
            LocalDate parsedDate = LocalDate.parse(date, inputFormatter);

            // Set the time to midnight (00:00) and UTC timezone
            LocalDateTime dateTime = parsedDate.atStartOfDay();

            // The result is midnight UTC regardless of the server's zone, so dd/MM/yyyy becomes
            // yyyy-MM-ddT00:00:00Z.
            ZonedDateTime zonedDateTime = dateTime.atZone(ZoneOffset.UTC);

            // Format as an ISO-8601 instant
            return zonedDateTime.format(DateTimeFormatter.ISO_INSTANT);
        } catch (DateTimeParseException e) {
            // A wrong format yields null instead of an exception.
            return null;
        }
    }
}
