/*
 * Implements the GitlabApi service on top of the java-gitlab-api client, turning each request into
 * a call against the GitLab REST API and wrapping the library models in the plugin's own bean
 * types. Every public method first gets a new client from getApi, then builds a resource path
 * under /projects, /groups or /snippets and reads the JSON response into arrays or single objects.
 * Most list methods page through results in a do-while loop that stops on an empty page or once
 * enough entries are collected, then trim the surplus. IOExceptions, and in some methods any
 * Exception, are rethrown as GitLabApiException. The class keeps no mutable state, so calls need
 * no particular order.
 */
package at.alrelin.confluence.impl;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.IssueFilterBuilder;
import at.alrelin.confluence.beans.MilestonesFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabBranch;
import at.alrelin.confluence.beans.apiwrapper.GitlabCommit;
import at.alrelin.confluence.beans.apiwrapper.GitlabCommitDiff;
import at.alrelin.confluence.beans.apiwrapper.GitlabEpic;
import at.alrelin.confluence.beans.apiwrapper.GitlabEpicIssues;
import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;
import at.alrelin.confluence.beans.apiwrapper.GitlabJob;
import at.alrelin.confluence.beans.apiwrapper.GitlabMergeRequest;
import at.alrelin.confluence.beans.apiwrapper.GitlabMilestone;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.beans.apiwrapper.GitlabRelease;
import at.alrelin.confluence.beans.apiwrapper.GitlabSnippet;
import at.alrelin.confluence.beans.apiwrapper.Note;
import at.alrelin.confluence.beans.model.GitlabNote;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.inject.Named;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.Pagination;
import org.gitlab.api.TokenType;
import org.gitlab.api.http.Query;
import org.gitlab.api.models.GitlabGroup;
import org.gitlab.api.models.GitlabRepositoryFile;
import org.gitlab.api.models.GitlabTag;
import org.gitlab.api.models.GitlabVersion;

import static java.lang.Math.min;

/**
 * Published as the GitlabApi service under the bean name gitlabApi; the class declares only
 * constants, so separate calls never share data through the instance.
 */
@Slf4j
@ExportAsService(GitlabApi.class)
@Named("gitlabApi")
public class GitlabApiImpl implements GitlabApi {
    /**
     * Sort keys used by getGitlabEpicIssues: an issue whose state is "opened" maps to 1 and every
     * other state maps to 2, so open issues sort ahead of the rest.
     */
    public static final int OPEN_ORDER = 1;
    public static final int CLOSED_ORDER = 2;
    /**
     * Upper bound on how many epic issues the page loop in getGitlabEpicIssues collects before it
     * stops asking for more pages.
     */
    protected static final int MAX_EPIC_ISSUES_COUNT = 1000;
    /**
     * Largest per_page value this class sends; any requested count above it is spread over several
     * pages instead.
     */
    protected static final int MAX_PER_PAGE = 100;


    /**
     * Uses the library's own merge request call and wraps each model; it catches any Exception
     * rather than just IOException, so runtime failures in the wrapping are also converted to
     * GitLabApiException.
     */
    @Override
    public List<GitlabMergeRequest> getMergeRequestsWithProjectId(GitlabConnection gitlabConnection, Integer projectId) throws GitLabApiException {
        try {
            List<org.gitlab.api.models.GitlabMergeRequest> mergeRequests = getApi(gitlabConnection).getMergeRequests(projectId);
            return mergeRequests.stream().map(GitlabMergeRequest::new).collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabIssue> getIssues(GitlabConnection connection, Serializable projectId,
                                       IssueFilterBuilder filterBuilder) throws GitLabApiException {

        // The filter builder appends its query parameters and the page number to this path, so it
        // must not contain a query string of its own.
        String tailUrl = "/projects/" + projectId + "/issues";
        List<org.gitlab.api.models.GitlabIssue> allIssues = new ArrayList<>();
        try {
            List<org.gitlab.api.models.GitlabIssue> fetchedData = new ArrayList<>();

            int page = 1;
            // Keeps requesting pages until the collected total reaches the filter's maximum or a
            // page comes back empty; the last page may push allIssues past the maximum, which is
            // corrected by the loop below.
            do {
                fetchedData.clear();
                String issueUrl = filterBuilder.build(tailUrl, page).toString();
                fetchedData.addAll(Arrays.asList(
                        getApi(connection).retrieve().to(issueUrl, org.gitlab.api.models.GitlabIssue[].class)));
                allIssues.addAll(fetchedData);
                page++;
            }
            while (allIssues.size() < filterBuilder.getMaximumEntries() && !fetchedData.isEmpty());
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        // Wraps issues in server order and stops once the maximum is reached; for a maximum of 30
        // with 100 issues fetched on one page, only the first 30 are wrapped.
        List<GitlabIssue> gitlabIssues = new ArrayList<>();
        for (org.gitlab.api.models.GitlabIssue issue : allIssues) {
            gitlabIssues.add(new GitlabIssue(issue));

            if (gitlabIssues.size() >= filterBuilder.getMaximumEntries()) {
                break;
            }
        }

        return gitlabIssues;
    }

    /**
     * Returns up to count child groups of groupId, ordered by path, across as many pages as
     * needed.
     */
    @Override
    public List<GitlabGroup> getGitlabSubGroups(GitlabConnection connection, Integer groupId, int count, boolean directSubGroupsOnly)
            throws GitLabApiException {
        List<GitlabGroup> groups = new ArrayList<>();
        // A count of zero or less is treated as 100, which also keeps the per_page value below
        // positive.
        count = count <= 0 ? 100 : count;
        // The subgroups endpoint lists only immediate children, while descendant_groups lists the
        // whole tree beneath the group.
        String path = "/groups/" + groupId + (directSubGroupsOnly ? "/subgroups" : "/descendant_groups");
        try {
            List<GitlabGroup> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = new Query();
                query.append("order_by", "path");
                // Page size is the smaller of count and 100, so a request for 20 groups fetches
                // one page of 20 rather than a full page of 100.
                query.mergeWith(new Pagination().withPerPage(min(count, MAX_PER_PAGE)).withPage(page).asQuery());
                String tailUrl = path + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(connection).retrieve().to(tailUrl, GitlabGroup[].class)));
                groups.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && groups.size() < count);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        // The last page can overshoot: for count 250, three pages of 100 give 300 groups and
        // subList keeps the first 250, returned as a view backed by the collected list.
        return groups.size() > count ? groups.subList(0, count) : groups;
    }

    @Override
    public GitlabGroup getGitlabGroup(GitlabConnection connection, String groupId) throws GitLabApiException {
        // groupId is placed into the path as given, without URL encoding.
        String tailUrl = "/groups/" + groupId;
        try {
            return getApi(connection).retrieve().to(tailUrl, GitlabGroup.class);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    /**
     * Lists groups visible to the token, ordered by path, paging the same way as
     * getGitlabSubGroups.
     */
    @Override
    public List<GitlabGroup> getGitlabGroups(GitlabConnection connection, int count, boolean topLevelOnly) throws GitLabApiException {
        List<GitlabGroup> groups = new ArrayList<>();
        count = count <= 0 ? 100 : count;
        try {
            List<GitlabGroup> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = new Query();
                // Sent as "true" or "false"; with true the server is asked to omit subgroups from
                // the listing.
                query.append("top_level_only", String.valueOf(topLevelOnly));
                query.append("order_by", "path");
                query.mergeWith(new Pagination().withPerPage(min(count, MAX_PER_PAGE)).withPage(page).asQuery());
                String tailUrl = "/groups" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(connection).retrieve().to(tailUrl, GitlabGroup[].class)));
                groups.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && groups.size() < count);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        return groups.size() > count ? groups.subList(0, count) : groups;
    }

    @Override
    public List<GitlabEpic> getGitlabEpics(GitlabConnection connection, int groupId) {

        // Uses the library's getAll, which walks the pages itself, so there is no count limit here
        // and no conversion to GitLabApiException.
        return getApi(connection).retrieve().getAll("/groups/" + groupId + "/epics/", GitlabEpic[].class);
    }

    @Override
    public GitlabEpic getGitlabEpic(GitlabConnection connection, int groupId, int epicIid) throws GitLabApiException {

        String tailUrl = "/groups/" + groupId + "/epics/" + epicIid;
        try {
            return getApi(connection).retrieve().to(tailUrl, GitlabEpic.class);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public GitlabEpicIssues getGitlabEpicIssues(GitlabConnection connection,
                                                int groupId,
                                                int epicIid, IssueFilterBuilder filterBuilder) throws GitLabApiException {

        // Reads the issues attached to an epic, sorts them, counts them by state, and returns at
        // most the filter's maximum in the list.
        String tailUrl = "/groups/" + groupId + "/epics/" + epicIid + "/issues";
        List<org.gitlab.api.models.GitlabIssue> allIssues = new ArrayList<>();
        try {
            List<org.gitlab.api.models.GitlabIssue> fetchedData = new ArrayList<>();
            int page = 1;
            // Collection stops at the first empty page or once at least 1000 issues are held; a
            // final page can take the total slightly above 1000.
            do {
                fetchedData.clear();
                String issueUrl = filterBuilder.build(tailUrl, page).toString();
                fetchedData.addAll(Arrays.asList(
                        getApi(connection).retrieve().to(issueUrl, org.gitlab.api.models.GitlabIssue[].class)));

                allIssues.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && allIssues.size() < MAX_EPIC_ISSUES_COUNT);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        List<GitlabIssue> gitlabIssues = new ArrayList<>();
        for (org.gitlab.api.models.GitlabIssue issue : allIssues) {
            gitlabIssues.add(new GitlabIssue(issue));
        }

        // open issues first, then by last update
        gitlabIssues.sort(new Comparator<GitlabIssue>() {
            // Compares by state rank first and only falls back to the update timestamp when both
            // issues share the same rank.
            @Override
            public int compare(GitlabIssue o1, GitlabIssue o2) {
                Integer o1State = "opened".equals(o1.getState()) ? OPEN_ORDER : CLOSED_ORDER;
                Integer o2State = "opened".equals(o2.getState()) ? OPEN_ORDER : CLOSED_ORDER;
                int result = o1State.compareTo(o2State);
                if (result ==  0) {
                    // Date.compareTo orders ascending, so within each state group the least
                    // recently updated issue comes first.
                    result = o1.getUpdatedAt().compareTo(o2.getUpdatedAt());
                }
                return result;
            }
        });

        GitlabEpicIssues result = new GitlabEpicIssues();
        // Total and the two state counts cover every fetched issue, while only the list is cut to
        // the filter's maximum: with 40 opened, 60 closed and a maximum of 10, the result reports
        // 100, 40 and 60 but holds the first 10 opened issues. Issues in any other state count
        // only toward the total.
        result.setTotal(gitlabIssues.size())
                .setOpenCount((int) gitlabIssues.stream().filter(i -> "opened".equals(i.getState())).count())
                .setClosedCount((int) gitlabIssues.stream().filter(i -> "closed".equals(i.getState())).count())
                .setIssues(gitlabIssues.subList(0, Math.min(gitlabIssues.size(), filterBuilder.getMaximumEntries())))
                .setEpicId(epicIid);

        return result;
    }

    @Override
    @SneakyThrows
    public GitlabProject getProject(GitlabConnection connection, Serializable projectId, boolean fetchTags) throws GitLabApiException {
        org.gitlab.api.models.GitlabProject gitlabProject = null;
        try {
            gitlabProject = getApi(connection).getProject(projectId);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        GitlabProject result = new GitlabProject(gitlabProject);
        // The tag request runs only when fetchTags is set and the wrapped project's tag list is
        // null or empty, and it sits outside the try, so a failure there is not wrapped in
        // GitLabApiException.
        if (fetchTags && CollectionUtils.isEmpty(result.getTagList())) {
            List<GitlabTag> tagList = getApi(connection).getTags(projectId);
            result.setTagList(tagList.stream().map(GitlabTag::getName).collect(Collectors.toList()));
        }
        return result;
    }

    @Override
    public List<GitlabBranch> getBranches(GitlabConnection connection, Serializable projectId) throws GitLabApiException {

        try {
            List<org.gitlab.api.models.GitlabBranch> gitlabBranches = getApi(connection).getBranches(projectId);
            return gitlabBranches.stream().map(GitlabBranch::new).collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabBranch> searchBranches(GitlabConnection connection, Serializable projectId, int limit, String text) throws GitLabApiException {
        List<GitlabBranch> branches = new ArrayList<>();
        try {
            List<GitlabBranch> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = new Query();
                query.mergeWith(new Pagination().withPerPage(MAX_PER_PAGE).withPage(page).asQuery());
                String tailUrl = "/projects/" + projectId + "/repository/branches" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(connection).retrieve().to(tailUrl, GitlabBranch[].class)));

                fetchedData.forEach(branch -> {
                    // A null text matches every branch; the size check inside the loop keeps the
                    // result at exactly limit even when a page holds more matches, and a limit of
                    // zero or less makes the loop stop after the first page with an empty result.
                    if (branches.size() < limit
                            && (text == null || branch.getName().toLowerCase().contains(text.toLowerCase()))) {

                        branches.add(branch);
                    }
                });

                page++;
            } while (!fetchedData.isEmpty() && branches.size() < limit);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        return branches;
    }

    @Override
    @SneakyThrows
    public List<GitlabRelease> getReleases(GitlabConnection connection, Serializable projectId) throws GitLabApiException {
        try {
            // A string id such as a namespaced path is URL-encoded so a slash becomes %2F and
            // stays one path segment; numeric ids go in unchanged.
            projectId = projectId instanceof String ? URLEncoder.encode(((String) projectId), StandardCharsets.UTF_8.displayName()) : projectId;
            String tailUrl = "/projects/" + projectId + "/releases";
            return Arrays.asList(getApi(connection).retrieve().to(tailUrl, GitlabRelease[].class));
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public GitlabRelease getRelease(GitlabConnection connection, int projectId, String tag) throws GitLabApiException {
        try {
            // The tag is URL-encoded because tag names may contain slashes or other reserved
            // characters, so "release/1" is sent as "release%2F1".
            String tailUrl = "/projects/" + projectId + "/releases/" + URLEncoder.encode(tag, StandardCharsets.UTF_8.displayName());
            return getApi(connection).retrieve().to(tailUrl, GitlabRelease.class);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabCommit> getCommits(GitlabConnection gitlabConnection, int projectId, String fromTag, String toTag, int commitsCount) throws GitLabApiException {
        List<GitlabCommit> commits = new ArrayList<>();
        try {
            List<GitlabCommit> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = new Query();
                // Forms a two-dot range, for tags a and b the parameter is ref_name=a..b.
                query.append("ref_name", fromTag + ".." + toTag);
                query.mergeWith(new Pagination().withPerPage(min(commitsCount, MAX_PER_PAGE)).withPage(page).asQuery());
                String tailUrl = "/projects/" + projectId + "/repository/commits" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(gitlabConnection).retrieve().to(tailUrl, GitlabCommit[].class)));
                commits.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && commits.size() < commitsCount);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        // Trimming applies only for a positive commitsCount; with zero or less, the loop stops
        // after the first page because the size check fails, and that page is returned whole.
        return commitsCount > 0 && commits.size() > commitsCount ? commits.subList(0, commitsCount) : commits;
    }

    @Override
    public List<GitlabMergeRequest> getCommitMergeRequest(GitlabConnection connection, int projectId, String commitId) throws GitLabApiException {
        // Asks for the merge requests the server associates with the given commit id; the id is
        // inserted without encoding.
        String tailUrl = "/projects/" + projectId + "/repository/commits/" + commitId + "/merge_requests";
        try {
            return Arrays.stream(getApi(connection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabMergeRequest[].class))
                    .map(GitlabMergeRequest::new)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    @SneakyThrows
    public List<GitlabIssue> getMilestoneIssues(GitlabConnection connection,
                                                Serializable projectId,
                                                String milestoneId,
                                                IssueFilterBuilder filterBuilder) throws GitLabApiException {
        List<org.gitlab.api.models.GitlabIssue> issues = new ArrayList<>();
        // A maximum of zero or less defaults to 100.
        int count = filterBuilder.getMaximumEntries() <= 0 ? 100 : filterBuilder.getMaximumEntries();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Dates are parsed as day/month/year; parsing happens before the try, so a ParseException
        // escapes unwrapped through @SneakyThrows.
        Date fromDate = filterBuilder.getFromDate() == null ? null : dateFormat.parse(filterBuilder.getFromDate());
        // One day is added so the end date is inclusive: a to-date of day D becomes midnight at
        // the start of D+1, and the check below excludes only issues created at or after that
        // instant.
        Date toDate = filterBuilder.getToDate() == null ? null : DateUtils.addDays(dateFormat.parse(filterBuilder.getToDate()), 1);
        try {
            List<org.gitlab.api.models.GitlabIssue> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = toProjectQuery(page, count, false);
                String tailUrl = "/projects/" + projectId + "/milestones/" + milestoneId + "/issues" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(connection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabIssue[].class)));

                for (org.gitlab.api.models.GitlabIssue issue : fetchedData) {
                    Date createdAt = issue.getCreatedAt();

                    // An issue passes when no from-date is set, its creation date is unknown, or
                    // it was created on or after the from-date; an unknown creation date also
                    // passes the to-date check.
                    boolean withinDateRange = fromDate == null || createdAt == null || !createdAt.before(fromDate);
                    if (toDate != null && createdAt != null && !createdAt.before(toDate)) {
                        withinDateRange = false;
                    }

                    // The size check stops additions at count even in the middle of a page.
                    if (withinDateRange && issues.size() < count) {
                        issues.add(issue);
                    }
                }

                page++;
            } while (!fetchedData.isEmpty() && issues.size() < count);

            return issues.stream().map(GitlabIssue::new).collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    /**
     * Pages through a project's milestones using the filter builder's URL and cut-off, then wraps
     * at most the filter's maximum in server order.
     */
    @Override
    public List<GitlabMilestone> getMilestones(GitlabConnection connection, Serializable projectId,
                                               MilestonesFilterBuilder filterBuilder) throws GitLabApiException {

        String tailUrl = "/projects/" + projectId + "/milestones";
        List<org.gitlab.api.models.GitlabMilestone> allMilestones = new ArrayList<>();
        try {
            List<org.gitlab.api.models.GitlabMilestone> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                // Unlike IssueFilterBuilder, this builder returns the finished URL string
                // directly.
                String milestonesUrl = filterBuilder.build(tailUrl, page);
                fetchedData.addAll(Arrays.asList(
                        getApi(connection).retrieve().to(milestonesUrl, org.gitlab.api.models.GitlabMilestone[].class)));
                allMilestones.addAll(fetchedData);
                page++;
            }
            while (allMilestones.size() < filterBuilder.getMaximumEntries() && !fetchedData.isEmpty());
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        List<GitlabMilestone> gitlabMilestones = new ArrayList<>();
        for (org.gitlab.api.models.GitlabMilestone milestone : allMilestones) {
            gitlabMilestones.add(new GitlabMilestone(milestone));

            if (gitlabMilestones.size() >= filterBuilder.getMaximumEntries()) {
                break;
            }
        }

        return gitlabMilestones;
    }

    @Override
    public GitlabMilestone getMilestone(GitlabConnection connection,
                                        Serializable projectId,
                                        int milestoneId) throws GitLabApiException {
        // Only this method passes the project id through sanitizeId, so it rejects ids that are
        // neither String nor Number.
        String tailUrl = "/projects/" + sanitizeId(projectId) + "/milestones/" + milestoneId;
        try {
            org.gitlab.api.models.GitlabMilestone milestone =
                    getApi(connection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabMilestone.class);
            return new GitlabMilestone(milestone);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public GitlabCommit getCommit(GitlabConnection connection, int projectId, String commitHash) throws GitLabApiException {
        try {
            // A null commit from the library is returned as null instead of being wrapped.
            return Optional.ofNullable(getApi(connection).getCommit(projectId, commitHash))
                    .map(GitlabCommit::new)
                    .orElse(null);
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    /**
     * Fetches the file diffs of one commit through the library and wraps each one; any Exception
     * is converted.
     */
    @Override
    public List<GitlabCommitDiff> getCommitDiff(GitlabConnection connection, int projectId, String commitHash) throws GitLabApiException {
        try {

            return getApi(connection).getCommitDiffs(projectId, commitHash).stream()
                    .map(GitlabCommitDiff::new)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabJob> getBuilds(GitlabConnection connection, int projectId, int count) throws GitLabApiException {

        try {
            // The count is capped at 100 and only one page is requested, so at most 100 jobs come
            // back regardless of the argument.
            count = Math.min(count, MAX_PER_PAGE);
            String tailUrl = "/projects/" + projectId + "/jobs?per_page=" + count;
            GitlabJob[] result = getApi(connection).retrieve().to(tailUrl, GitlabJob[].class);
            return Arrays.asList(result);
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    /**
     * Fetches a single issue by project and issueId through the library call and wraps it.
     */
    @Override
    public GitlabIssue getIssue(GitlabConnection connection, Serializable projectId, int issueId) throws GitLabApiException {

        org.gitlab.api.models.GitlabIssue issue = null;

        try {
            issue = getApi(connection).getIssue(projectId, issueId);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        return new GitlabIssue(issue);
    }

    /**
     * Returns the server's version model as the library reads it, without wrapping.
     */
    @Override
    public GitlabVersion getVersion(GitlabConnection gitlabConnection) throws GitLabApiException {
        try {
            return getApi(gitlabConnection).getVersion();
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabIssue> searchIssues(GitlabConnection gitlabConnection, Serializable projectId, String text) throws GitLabApiException {
        List<org.gitlab.api.models.GitlabIssue> issues = null;
        try {
            // String ids are URL-encoded as in getReleases.
            projectId = projectId instanceof String ? URLEncoder.encode(((String) projectId), StandardCharsets.UTF_8.displayName()) : projectId;
            // Restricts the search to issue titles; only the first page the server returns is
            // read.
            Query query = new Query()
                    .append("search", text)
                    .append("in", "title");
            String tailUrl = "/projects/" + projectId + "/issues" + query.toString();
            org.gitlab.api.models.GitlabIssue[] response = getApi(gitlabConnection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabIssue[].class);
            issues = Arrays.asList(response);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        return issues.stream().map(GitlabIssue::new).collect(Collectors.toList());
    }

    @Override
    public List<GitlabProject> searchProjects(GitlabConnection gitlabConnection, String text) throws GitLabApiException {
        List<org.gitlab.api.models.GitlabProject> projects = null;
        try {
            // membership=true limits matches to projects the token's user belongs to; a single
            // page is read.
            Query query = new Query()
                    .append("search", text)
                    .append("membership", "true");
            String tailUrl = "/projects" + query.toString();
            org.gitlab.api.models.GitlabProject[] response = getApi(gitlabConnection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabProject[].class);
            projects = Arrays.asList(response);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        return projects.stream().map(GitlabProject::new).collect(Collectors.toList());
    }

    @Override
    public List<GitlabProject> getProjects(GitlabConnection gitlabConnection, int count, boolean fetchTags) throws GitLabApiException {
        List<org.gitlab.api.models.GitlabProject> projects = new ArrayList<>();
        count = count <= 0 ? 100 : count;
        try {
            List<org.gitlab.api.models.GitlabProject> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                // The membership filter is added only for connections whose host type is CLOUD, so
                // those listings are limited to projects the user belongs to.
                Query query = toProjectQuery(page, count, GitlabConnection.HostType.CLOUD.equals(gitlabConnection.getHostType()));
                String tailUrl = "/projects" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(gitlabConnection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabProject[].class)));
                projects.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && projects.size() < count);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        // limit trims any overshoot from the last page before the wrapping and tag lookups run, so
        // tags are fetched only for returned projects.
        return projects.stream().limit(count).map(gitlabProject ->
        {
            GitlabProject result = new GitlabProject(gitlabProject);
            // Each project with no tags in its model costs one extra request when fetchTags is
            // set.
            if (fetchTags && CollectionUtils.isEmpty(result.getTagList())) {
                List<GitlabTag> tagList = getApi(gitlabConnection).getTags(gitlabProject.getId());
                result.setTagList(tagList.stream().map(GitlabTag::getName).collect(Collectors.toList()));
            }
            return result;
        }).collect(Collectors.toList());
    }

    @SneakyThrows
    private Query toProjectQuery(int page, int count, boolean membership) {
         Query query = new Query();
         if (membership) {
             // Added ahead of the paging parameters so it precedes them in the query string.
             query.append("membership",  "true");
         }
         query.mergeWith(new Pagination().withPerPage(min(count, MAX_PER_PAGE)).withPage(page).asQuery());
         return query;
    }

    @Override
    public List<GitlabProject> getGroupProjects(GitlabConnection gitlabConnection, Integer groupId, int count) throws
            GitLabApiException {
        List<org.gitlab.api.models.GitlabProject> projects = new ArrayList<>();
        count = count <= 0 ? 100 : count;
        try {
            List<org.gitlab.api.models.GitlabProject> fetchedData = new ArrayList<>();
            int page = 1;
            do {
                fetchedData.clear();
                Query query = toProjectQuery(page, count, false);
                String tailUrl = "/groups/"+groupId+"/projects" + query.toString();
                fetchedData.addAll(Arrays.asList(getApi(gitlabConnection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabProject[].class)));
                projects.addAll(fetchedData);
                page++;
            } while (!fetchedData.isEmpty() && projects.size() < count);
            return projects.stream().limit(count).map(gitlabProject ->
            {
                GitlabProject result = new GitlabProject(gitlabProject);
                // Unlike getProjects, tag lookup here is not optional: every project whose model
                // has no tags triggers one more request.
                if (CollectionUtils.isEmpty(result.getTagList())) {
                    List<GitlabTag> tagList = getApi(gitlabConnection).getTags(gitlabProject.getId());
                    result.setTagList(tagList.stream().map(GitlabTag::getName).collect(Collectors.toList()));
                }
                return result;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabIssue> getIssues(GitlabConnection connection, GitlabProject project, Integer ... iids) throws GitLabApiException {
        String tailUrl = "/projects/" + project.getId() + "/issues";
        // Using the repeated key as the delimiter joins ids 3 and 7 as "3&iids[]=7", which the
        // line below prefixes with "?iids[]=" to form one parameter per id.
        StringJoiner stringJoiner = new StringJoiner("&iids[]=");
        if (iids != null && iids.length > 0) {
            for (Integer iid : iids) {
                stringJoiner.add(iid.toString());
            }
            // per_page=100 is added only with ids; without ids no query string is sent and the
            // server's default page of project issues is returned.
            tailUrl += "?iids[]=" + stringJoiner.toString() + "&per_page=100";
        }

        try {
            return Arrays.stream(getApi(connection).retrieve().to(tailUrl, org.gitlab.api.models.GitlabIssue[].class)).map(GitlabIssue::new).collect(Collectors.toList());
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<Note> getNotesForIssue(GitlabConnection connection, GitlabIssue issue) throws GitLabApiException {
        List<GitlabNote> notes = null;
        try {
            // Uses the wrapper issue's project id and per-project iid to address the notes
            // endpoint; one page is read.
            String tailUrl = "/projects/" + issue.getProjectId() + "/issues/" + issue.getIid() + "/notes";
            notes = Arrays.asList(getApi(connection).retrieve().to(tailUrl, GitlabNote[].class));
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }

        List<Note> wrappedNotes = new ArrayList<>();
        notes.forEach(gitlabNote -> wrappedNotes.add(new Note(gitlabNote)));
        // Sorted by Note's natural ordering as defined by its Comparable implementation.
        Collections.sort(wrappedNotes);

        return wrappedNotes;
    }

    @Override
    public GitlabRepositoryFile getRepositoryFile(GitlabConnection connection, Integer projectId, String path,
            String ref)
            throws GitLabApiException {
        // The library call takes a project object, so one is built with just the id set.
        org.gitlab.api.models.GitlabProject gitlabProject = new org.gitlab.api.models.GitlabProject();
        gitlabProject.setId(projectId);
        try {
            return getApi(connection)
                    .getRepositoryFile(gitlabProject, path, ref);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public List<GitlabSnippet> getProjectSnippets(GitlabConnection gitlabConnection, Serializable projectId) throws GitLabApiException {
        List<GitlabSnippet> snippets = null;
        try {
            // String ids are URL-encoded as in getReleases; one page of snippets is read.
            projectId = projectId instanceof String ? URLEncoder
                    .encode(((String) projectId), StandardCharsets.UTF_8.displayName()) : projectId;
            String tailUrl = "/projects/" + projectId + "/snippets";
            GitlabSnippet[] response = getApi(gitlabConnection).retrieve().to(tailUrl, GitlabSnippet[].class);
            snippets = Arrays.asList(response);
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
        return snippets;
    }

    @Override
    public GitlabSnippet getSnippet(GitlabConnection connection, int projectId, int snippetId) throws GitLabApiException {
        try {
            String tailUrl = "/projects/" + projectId + "/snippets/" + snippetId;
            GitlabSnippet snippet = getApi(connection).retrieve().to(tailUrl, GitlabSnippet.class);
            // The metadata response has no content, so a second request to the raw endpoint reads
            // the body as a string and stores it on the snippet.
            String content = getApi(connection).retrieve().to(tailUrl + "/raw", String.class);
            snippet.setContent(content);
            return snippet;
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    @Override
    public GitlabSnippet getSnippet(GitlabConnection connection, int snippetId) throws GitLabApiException {
        try {
            String tailUrl = "/snippets/" + snippetId;
            GitlabSnippet snippet = getApi(connection).retrieve().to(tailUrl, GitlabSnippet.class);
            String content = getApi(connection).retrieve().to(tailUrl + "/raw", String.class);
            snippet.setContent(content);
            return snippet;
        } catch (IOException e) {
            throw new GitLabApiException(e);
        }
    }

    protected GitlabAPI getApi(GitlabConnection connection) {
        // A new client is built on every call, authenticating with the connection's key as an
        // access token. The connection's timeout is given in seconds and multiplied by 1000 for
        // both read and connect timeouts, so 30 becomes 30000 ms.
        return GitlabAPI
                .connect(connection.getUrl(), connection.getApiKey(), TokenType.ACCESS_TOKEN)
                .setResponseReadTimeout(connection.getRequestTimeout() * 1000)
                .setConnectionTimeout(connection.getRequestTimeout() * 1000)
                ;
    }

    private String sanitizeId(Serializable id) {
        // Accepts only String and Number ids; anything else, null included, is rejected with
        // IllegalArgumentException before encoding.
        if (!(id instanceof String) && !(id instanceof Number)) {
            throw new IllegalArgumentException("parameter needs to be of type String or Number");
        }

        try {
            // Numbers pass through unchanged, while a path like group/project becomes
            // group%2Fproject so it fits one path segment.
            return URLEncoder.encode(String.valueOf(id), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch does not run in practice; it
            // only satisfies the checked exception.
            throw new RuntimeException(e);
        }
    }

}
