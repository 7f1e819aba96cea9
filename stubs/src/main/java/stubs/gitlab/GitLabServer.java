// Stand-in for a GitLab server's REST API v4: answers the GET requests the plug-in makes, from gitlab-data.json.
package stubs.gitlab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GitLabServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The server URL the data file's links are written for; replaced by the URL this server listens on. */
    private static final String DATA_URL = "http://127.0.0.1:8929";
    private static final String TEXT = readData();
    public static final String TOKEN = parse(TEXT).path("token").asText();

    private final HttpServer server;
    private final JsonNode data;

    @SneakyThrows
    public GitLabServer(int port) {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v4", this::handle);
        data = parse(TEXT.replace(DATA_URL, getUrl()));
    }

    public GitLabServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) {
        GitLabServer gitlab = new GitLabServer(Integer.getInteger("gitlab.port", 8929)).start();
        System.out.println("GitLab stand-in: " + gitlab.getUrl() + "/api/v4 (token " + TOKEN + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            // Only the Bearer header is accepted, on every path; GitLab also takes the token in a
            // PRIVATE-TOKEN header or a private_token parameter.
            if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "message", "401 Unauthorized");
            }
            URI uri = exchange.getRequestURI();
            List<String> path = new ArrayList<>();
            for (String segment : uri.getRawPath().substring("/api/v4".length()).split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment.replace("+", "%2B")));
                }
            }
            // The HTTP method is never checked, so a POST, PUT or DELETE gets the same answer as a
            // GET, unlike GitLab, which creates, changes or deletes.
            body = route(path, query(uri.getRawQuery()));
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body;
        } catch (RuntimeException e) {
            log.error("GitLab stand-in failed on {}", exchange.getRequestURI(), e);
            status = 500;
            body = message("message", "500 Internal Server Error");
        }
        boolean text = body instanceof String;
        byte[] bytes = text ? ((String) body).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json");
        // No paging headers are set, unlike GitLab, whose paged lists carry headers such as
        // X-Total, X-Next-Page and Link.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object route(List<String> path, Map<String, List<String>> q) {
        String first = path.isEmpty() ? "" : path.get(0);
        if (path.size() == 1 && first.equals("version")) {
            return data.get("version");
        }
        if (first.equals("projects")) {
            if (path.size() == 1) {
                String search = first(q, "search");
                boolean membership = "true".equals(first(q, "membership"));
                List<JsonNode> projects = where("projects", p -> (search == null
                        || contains(search, p, "name", "path", "description"))
                        && (!membership || has(data.get("member_project_ids"), p.get("id").asText())));
                return out(page(sorted(projects, "created_at", false), q), null);
            }
            return project(project(path.get(1)), String.join("/", path.subList(2, path.size())), q);
        }
        if (first.equals("groups")) {
            return groups(path.size() == 1 ? null : group(path.get(1)), String.join("/", path.subList(Math.min(2, path.size()), path.size())), q);
        }
        String[] m;
        if ((m = match("snippets/(\\d+)(/raw)?", String.join("/", path))) != null) {
            String id = m[1];
            JsonNode snippet = one(where("snippets", s -> s.path("project_id").isMissingNode() && s.get("id").asText().equals(id)), "Snippet");
            return m[2] != null ? snippet.get("content").asText() : snippetOut(snippet);
        }
        throw new Failure(404, "error", "404 Not Found");
    }

    private Object project(JsonNode project, String rest, Map<String, List<String>> q) {
        int pid = project.get("id").asInt();
        JsonNode repo = data.path("repositories").path(String.valueOf(pid));
        Predicate<JsonNode> inProject = n -> n.path("project_id").asInt() == pid;
        String[] m;
        if (rest.isEmpty()) {
            return out(project, repo);
        } else if (rest.equals("issues")) {
            return out(page(filterIssues(where("issues", inProject), q), q), repo);
        } else if ((m = match("issues/(\\d+)(/notes)?", rest)) != null) {
            int iid = Integer.parseInt(m[1]);
            JsonNode issue = one(where("issues", inProject.and(i -> i.get("iid").asInt() == iid)), "Issue");
            if (m[2] == null) {
                return out(issue, repo);
            }
            List<JsonNode> notes = where("notes", inProject.and(n -> n.path("noteable_iid").asInt() == iid));
            return out(page(sorted(notes, "id", true), q), repo);
        } else if (rest.equals("milestones")) {
            String state = first(q, "state");
            String search = first(q, "search");
            List<String> iids = q.getOrDefault("iids[]", List.of());
            List<JsonNode> milestones = where("milestones", inProject.and(ms -> (state == null || state.equals(ms.path("state").asText()))
                    && (search == null || contains(search, ms, "title", "description"))
                    && (iids.isEmpty() || iids.contains(ms.get("iid").asText()))));
            milestones.sort(Comparator.comparing((JsonNode ms) -> ms.path("due_date").asText("9999"))
                    .thenComparing(ms -> ms.path("title").asText()));
            return out(page(milestones, q), repo);
        } else if ((m = match("milestones/(\\d+)(/issues)?", rest)) != null) {
            int mid = Integer.parseInt(m[1]);
            JsonNode milestone = one(where("milestones", inProject.and(ms -> ms.get("id").asInt() == mid)), "Milestone");
            return m[2] == null ? out(milestone, repo)
                    : out(page(where("issues", inProject.and(i -> i.path("milestone").asInt() == mid)), q), repo);
        } else if (rest.equals("merge_requests")) {
            String state = first(q, "state");
            // Only state filters merge requests here; GitLab's other filters, such as author or
            // labels, have no effect.
            List<JsonNode> mrs = where("merge_requests", inProject.and(mr -> state == null || state.equals("all")
                    || state.equals(mr.get("state").asText())));
            return out(page(sorted(mrs, "created_at", false), q), repo);
        } else if (rest.equals("repository/commits")) {
            return out(page(commits(repo, first(q, "ref_name") != null ? first(q, "ref_name") : project.get("default_branch").asText()), q), repo);
        } else if ((m = match("repository/commits/([^/]+)(/diff|/merge_requests)?", rest)) != null) {
            String sha = resolve(repo, m[1]);
            JsonNode commit = one(list(repo.path("commits")).stream().filter(c -> c.get("id").asText().equals(sha)).collect(Collectors.toList()), "Commit");
            if (m[2] == null) {
                return out(commit, repo);
            } else if (m[2].equals("/diff")) {
                return out(page(list(repo.path("diffs").path(sha)), q), repo);
            }
            JsonNode iids = repo.path("commit_merge_requests").path(sha);
            return out(where("merge_requests", inProject.and(mr -> has(iids, mr.get("iid").asText()))), repo);
        } else if (rest.equals("repository/branches")) {
            return out(page(sorted(list(repo.path("branches")), "name", true), q), repo);
        } else if (rest.equals("repository/tags")) {
            List<JsonNode> tags = list(repo.path("tags"));
            Collections.reverse(tags);
            return out(page(tags, q), repo);
        } else if ((m = match("repository/files/(.+)", rest)) != null) {
            return file(repo, m[1], first(q, "ref"));
        } else if (rest.equals("jobs")) {
            return out(page(sorted(list(repo.path("jobs")), "id", false), q), repo);
        } else if (rest.equals("releases")) {
            return out(page(sorted(list(repo.path("releases")), "released_at", false), q), repo);
        } else if ((m = match("releases/(.+)", rest)) != null) {
            String tag = m[1];
            List<JsonNode> releases = sorted(list(repo.path("releases")), "released_at", false);
            return out(one(tag.equals("permalink/latest") ? releases
                    : releases.stream().filter(r -> r.get("tag_name").asText().equals(tag)).collect(Collectors.toList()), ""), repo);
        } else if (rest.equals("snippets")) {
            ArrayNode snippets = MAPPER.createArrayNode();
            page(where("snippets", inProject), q).forEach(s -> snippets.add(snippetOut(s)));
            return snippets;
        } else if ((m = match("snippets/(\\d+)(/raw)?", rest)) != null) {
            String id = m[1];
            JsonNode snippet = one(where("snippets", inProject.and(s -> s.get("id").asText().equals(id))), "Snippet");
            return m[2] != null ? snippet.get("content").asText() : snippetOut(snippet);
        }
        throw new Failure(404, "error", "404 Not Found");
    }

    private Object groups(JsonNode group, String rest, Map<String, List<String>> q) {
        String[] m;
        if (group == null) {
            boolean topLevelOnly = "true".equals(first(q, "top_level_only"));
            return out(page(sortGroups(where("groups", g -> !topLevelOnly || g.path("parent_id").isNull()), q), q), null);
        }
        int gid = group.get("id").asInt();
        if (rest.isEmpty()) {
            return out(group, null);
        } else if (rest.equals("subgroups")) {
            return out(page(sortGroups(where("groups", g -> g.path("parent_id").asInt() == gid), q), q), null);
        } else if (rest.equals("descendant_groups")) {
            return out(page(sortGroups(descendants(gid), q), q), null);
        } else if (rest.equals("projects")) {
            return out(page(sorted(where("projects", p -> p.get("namespace").asInt() == gid), "created_at", false), q), null);
        } else if (rest.equals("epics")) {
            List<Integer> groupIds = descendants(gid).stream().map(g -> g.get("id").asInt()).collect(Collectors.toList());
            groupIds.add(gid);
            return out(page(sorted(where("epics", e -> groupIds.contains(e.get("group_id").asInt())), "created_at", false), q), null);
        } else if ((m = match("epics/(\\d+)(/issues)?", rest)) != null) {
            int iid = Integer.parseInt(m[1]);
            JsonNode epic = one(where("epics", e -> e.get("group_id").asInt() == gid && e.get("iid").asInt() == iid), "Epic");
            return m[2] == null ? out(epic, null)
                    : out(page(where("issues", i -> i.path("epic").asInt() == epic.get("id").asInt()), q), null);
        }
        throw new Failure(404, "error", "404 Not Found");
    }

    private List<JsonNode> filterIssues(List<JsonNode> issues, Map<String, List<String>> q) {
        String state = first(q, "state");
        String labels = first(q, "labels");
        String search = first(q, "search");
        String[] in = first(q, "in") == null ? new String[] {"title", "description"} : first(q, "in").split(",");
        List<String> iids = q.getOrDefault("iids[]", List.of());
        Instant after = instant(first(q, "created_after"));
        Instant before = instant(first(q, "created_before"));
        // Labels match by name only, so None and Any are taken literally, whereas GitLab reads
        // them as no label and any label.
        List<JsonNode> result = issues.stream().filter(i -> (state == null || state.equals("all") || state.equals(i.get("state").asText()))
                && (labels == null || labels.isBlank() || Arrays.stream(labels.split(",")).allMatch(label -> list(i.path("labels")).stream()
                        .anyMatch(l -> l.asText().equalsIgnoreCase(label.trim()))))
                && (search == null || contains(search, i, in))
                && (iids.isEmpty() || iids.contains(i.get("iid").asText()))
                && (after == null || !Instant.parse(i.get("created_at").asText()).isBefore(after))
                && (before == null || !Instant.parse(i.get("created_at").asText()).isAfter(before))).collect(Collectors.toList());
        // Any order_by other than updated_at falls back to created_at, while GitLab can also order
        // issues by fields such as due_date or priority.
        return sorted(result, "updated_at".equals(first(q, "order_by")) ? "updated_at" : "created_at", "asc".equals(first(q, "sort")));
    }

    /** {@code from..to}: the commits after {@code from} up to {@code to}; a plain ref: the commits up to it; newest first. */
    private List<JsonNode> commits(JsonNode repo, String refName) {
        List<JsonNode> commits = list(repo.path("commits"));
        String[] range = refName.split("\\.\\.", 2);
        int from = range.length == 2 ? indexOf(commits, resolve(repo, range[0])) : -1;
        int to = indexOf(commits, resolve(repo, range[range.length - 1]));
        if (to < 0 || (range.length == 2 && from < 0) || from > to) {
            return new ArrayList<>();
        }
        List<JsonNode> result = new ArrayList<>(commits.subList(from + 1, to + 1));
        Collections.reverse(result);
        return result;
    }

    @SneakyThrows
    private JsonNode file(JsonNode repo, String path, String ref) {
        if (ref == null) {
            throw new Failure(400, "error", "ref is missing");
        }
        String sha = resolve(repo, ref);
        JsonNode files = repo.path("files").path(ref);
        for (JsonNode branch : repo.path("branches")) {
            if (files.isMissingNode() && branch.get("commit").asText().equals(sha)) {
                files = repo.path("files").path(branch.get("name").asText());
            }
        }
        if (!files.path(path).isTextual()) {
            throw notFound("File");
        }
        byte[] content = files.get(path).asText().getBytes(StandardCharsets.UTF_8);
        byte[] header = ("blob " + content.length + "\0").getBytes(StandardCharsets.UTF_8);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(header);
        ObjectNode file = MAPPER.createObjectNode();
        // last_commit_id repeats the ref's commit, whereas GitLab gives the last commit that
        // changed the file.
        file.put("file_name", path.substring(path.lastIndexOf('/') + 1)).put("file_path", path).put("size", content.length)
                .put("encoding", "base64").put("content_sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)))
                .put("ref", ref).put("blob_id", HexFormat.of().formatHex(sha1.digest(content))).put("commit_id", sha)
                .put("last_commit_id", sha).put("execute_filemode", false).put("content", Base64.getEncoder().encodeToString(content));
        return file;
    }

    /** A copy for the response: user, milestone, namespace, epic ids and commit SHAs replaced by their objects. */
    private JsonNode out(Object value, JsonNode repo) {
        if (value instanceof List) {
            ArrayNode array = MAPPER.createArrayNode();
            ((List<?>) value).forEach(item -> array.add(out(item, repo)));
            return array;
        }
        JsonNode node = (JsonNode) value;
        if (node.isArray()) {
            return out(list(node), repo);
        } else if (!node.isObject()) {
            return node;
        }
        ObjectNode copy = MAPPER.createObjectNode();
        node.fields().forEachRemaining(field -> {
            JsonNode v = field.getValue();
            switch (field.getKey()) {
                case "author", "assignee", "user", "merged_by", "closed_by" -> copy.set(field.getKey(), v.isInt() ? byId("users", v) : v);
                case "assignees" -> copy.set("assignees", out(list(v).stream().map(id -> byId("users", id)).collect(Collectors.toList()), repo));
                case "milestone" -> copy.set("milestone", v.isInt() ? byId("milestones", v) : v);
                case "namespace" -> copy.set("namespace", v.isInt() ? namespace(byId("groups", v)) : v);
                case "epic" -> copy.set("epic", v.isInt() ? epicRef(byId("epics", v)) : v);
                case "commit" -> copy.set("commit", v.isTextual() ? one(list(repo.path("commits")).stream()
                        .filter(c -> c.get("id").asText().equals(v.asText())).collect(Collectors.toList()), "Commit") : v);
                default -> copy.set(field.getKey(), out(v, repo));
            }
        });
        return copy;
    }

    private JsonNode snippetOut(JsonNode snippet) {
        ObjectNode result = (ObjectNode) out(snippet, null);
        result.remove("content");
        return result;
    }

    private JsonNode namespace(JsonNode group) {
        return MAPPER.createObjectNode().put("id", group.get("id").asInt()).put("name", group.get("name").asText())
                .put("path", group.get("path").asText()).put("kind", "group").put("full_path", group.get("full_path").asText())
                .put("web_url", group.get("web_url").asText()).set("parent_id", group.get("parent_id"));
    }

    private JsonNode epicRef(JsonNode epic) {
        return MAPPER.createObjectNode().put("id", epic.get("id").asInt()).put("iid", epic.get("iid").asInt())
                .put("title", epic.get("title").asText()).put("url", epic.get("web_url").asText()).put("group_id", epic.get("group_id").asInt());
    }

    private JsonNode project(String id) {
        return one(where("projects", p -> p.get("id").asText().equals(id) || p.get("path_with_namespace").asText().equals(id)), "Project");
    }

    private JsonNode group(String id) {
        return one(where("groups", g -> g.get("id").asText().equals(id) || g.get("full_path").asText().equals(id)), "Group");
    }

    private List<JsonNode> descendants(int gid) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode child : where("groups", g -> g.path("parent_id").asInt() == gid)) {
            result.add(child);
            result.addAll(descendants(child.get("id").asInt()));
        }
        return result;
    }

    private List<JsonNode> sortGroups(List<JsonNode> groups, Map<String, List<String>> q) {
        String orderBy = first(q, "order_by");
        return sorted(groups, orderBy == null ? "name" : orderBy, !"desc".equals(first(q, "sort")));
    }

    /** The SHA of a branch, a tag or a (short) commit id; null if there is none. */
    private static String resolve(JsonNode repo, String ref) {
        for (JsonNode named : list(repo.path("branches"), repo.path("tags"))) {
            if (named.get("name").asText().equals(ref)) {
                return named.get("commit").asText();
            }
        }
        return list(repo.path("commits")).stream().map(c -> c.get("id").asText()).filter(id -> !ref.isEmpty() && id.startsWith(ref))
                .findFirst().orElse(null);
    }

    private static int indexOf(List<JsonNode> commits, String sha) {
        for (int i = 0; i < commits.size(); i++) {
            if (commits.get(i).get("id").asText().equals(sha)) {
                return i;
            }
        }
        return -1;
    }

    private List<JsonNode> where(String kind, Predicate<JsonNode> filter) {
        return list(data.path(kind)).stream().filter(filter).collect(Collectors.toList());
    }

    private JsonNode byId(String kind, JsonNode id) {
        return one(where(kind, n -> n.get("id").asInt() == id.asInt()), kind);
    }

    private static JsonNode one(List<JsonNode> found, String what) {
        if (found.isEmpty()) {
            throw notFound(what);
        }
        return found.get(0);
    }

    private static List<JsonNode> list(JsonNode... arrays) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode array : arrays) {
            array.forEach(result::add);
        }
        return result;
    }

    private static boolean has(JsonNode array, String value) {
        return list(array).stream().anyMatch(v -> v.asText().equals(value));
    }

    private static boolean contains(String search, JsonNode node, String... fields) {
        return Arrays.stream(fields).anyMatch(f -> node.path(f.trim()).asText().toLowerCase().contains(search.toLowerCase()));
    }

    private static List<JsonNode> sorted(List<JsonNode> nodes, String field, boolean ascending) {
        Comparator<JsonNode> order = (a, b) -> a.path(field).isNumber() && b.path(field).isNumber()
                ? Double.compare(a.path(field).asDouble(), b.path(field).asDouble())
                : a.path(field).asText().compareTo(b.path(field).asText());
        List<JsonNode> result = new ArrayList<>(nodes);
        result.sort(ascending ? order : order.reversed());
        return result;
    }

    /** GitLab's paging: {@code page} from 1, {@code per_page} 20 by default and at most 100. */
    private static List<JsonNode> page(List<JsonNode> nodes, Map<String, List<String>> q) {
        int perPage = number(first(q, "per_page"), 20);
        perPage = perPage < 1 ? 20 : Math.min(perPage, 100);
        int from = (Math.max(number(first(q, "page"), 1), 1) - 1) * perPage;
        return from >= nodes.size() ? new ArrayList<>() : nodes.subList(from, Math.min(from + perPage, nodes.size()));
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Instant instant(String value) {
        return value == null || value.isBlank() ? null : Instant.parse(value);
    }

    private static String[] match(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i);
        }
        return groups;
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> result = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String first(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Failure notFound(String what) {
        return new Failure(404, "message", ("404 " + what).trim() + " Not Found");
    }

    private static ObjectNode message(String key, String text) {
        return MAPPER.createObjectNode().put(key, text);
    }

    @SneakyThrows
    private static String readData() {
        try (InputStream in = GitLabServer.class.getResourceAsStream("/gitlab-data.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @SneakyThrows
    private static JsonNode parse(String json) {
        return MAPPER.readTree(json);
    }

    private static class Failure extends RuntimeException {
        private final int status;
        private final JsonNode body;

        Failure(int status, String key, String message) {
            super(message, null, false, false);
            this.status = status;
            this.body = message(key, message);
        }
    }
}
