/*
 * Declares read operations against a GitLab server covering projects, groups, epics, issues, merge
 * requests, commits, branches, jobs, snippets, releases, milestones, repository files and the
 * server version. Every method takes a GitlabConnection first, which carries the server URL, API
 * key, host type and request timeout, and every method declares GitLabApiException as its failure
 * signal. Issue and milestone queries take filter builders whose build(baseQuery, page) produces
 * the query string for one page, so the filter rules live in those builders.
 */
package at.alrelin.confluence.api;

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

import java.io.Serializable;
import java.util.List;

import org.gitlab.api.models.GitlabGroup;
import org.gitlab.api.models.GitlabRepositoryFile;
import org.gitlab.api.models.GitlabVersion;

public interface GitlabApi {
    List<GitlabProject> searchProjects(GitlabConnection connection, String searchTerm) throws GitLabApiException;

    /**
     * maximumEntries caps the number of projects requested, and fetchTags selects whether tags are
     * fetched together with the projects.
     */
    List<GitlabProject> getProjects(GitlabConnection connection, int maximumEntries,
            boolean fetchTags) throws GitLabApiException;

    List<GitlabMergeRequest> getMergeRequestsWithProjectId(GitlabConnection connection, Integer projectId)
            throws GitLabApiException;

    /**
     * Project IDs typed as Serializable accept either an Integer or a String, here and in the
     * other such methods. The builder adds labels, state, order_by, sort, created_after and
     * created_before only when set, and sets per_page to maximumEntries when it is between 1 and
     * 99, else to 100; e.g. new IssueFilterBuilder(250) still yields per_page=100.
     */
    List<GitlabIssue> getIssues(GitlabConnection connection, Serializable projectId, IssueFilterBuilder filterBuilder)
            throws GitLabApiException;

    List<GitlabProject> getGroupProjects(GitlabConnection connection, Integer gitlabGroupId,
            int maximumEntries) throws GitLabApiException;

    /**
     * Overload that selects issues of one project by internal IDs given as varargs; a call with no
     * IDs arrives as an empty array.
     */
    List<GitlabIssue> getIssues(GitlabConnection connection, GitlabProject project, Integer... iids)
            throws GitLabApiException;

    List<Note> getNotesForIssue(GitlabConnection connection, GitlabIssue issue) throws GitLabApiException;

    List<GitlabGroup> getGitlabSubGroups(GitlabConnection connection, Integer gitlabGroupId, int maximumEntries,
            boolean directSubGroupsOnly) throws GitLabApiException;

    /**
     * Takes the group as a String identifier, unlike the Integer group IDs used by
     * getGroupProjects and getGitlabSubGroups.
     */
    GitlabGroup getGitlabGroup(GitlabConnection connection, String gitlabGroupIdentifier) throws GitLabApiException;

    List<GitlabGroup> getGitlabGroups(GitlabConnection connection, int maximumEntries,
            boolean topLevelOnly) throws GitLabApiException;

    List<GitlabEpic> getGitlabEpics(GitlabConnection connection, int groupId) throws GitLabApiException;

    GitlabEpic getGitlabEpic(GitlabConnection connection, int groupId, int epicId) throws GitLabApiException;

    /**
     * Takes the same IssueFilterBuilder as getIssues, so the epic's issues get the same label,
     * state, order, sort, date and page-size settings.
     */
    GitlabEpicIssues getGitlabEpicIssues(GitlabConnection connection, int groupId, int epicId,
            IssueFilterBuilder filterBuilder) throws GitLabApiException;

    GitlabProject getProject(GitlabConnection connection, Serializable projectId, boolean fetchTags)
            throws GitLabApiException;

    List<GitlabBranch> getBranches(GitlabConnection connection, Serializable projectId) throws GitLabApiException;

    List<GitlabBranch> searchBranches(GitlabConnection connection, Serializable projectId, int maximumEntries,
            String searchTerm) throws GitLabApiException;

    GitlabCommit getCommit(GitlabConnection connection, int projectId, String sha) throws GitLabApiException;

    List<GitlabCommitDiff> getCommitDiff(GitlabConnection connection, int projectId, String sha) throws GitLabApiException;

    List<GitlabJob> getBuilds(GitlabConnection connection, int projectId, int maximumEntries) throws GitLabApiException;

    GitlabIssue getIssue(GitlabConnection connection, Serializable projectId, int issueIId)
            throws GitLabApiException;

    GitlabVersion getVersion(GitlabConnection connection) throws GitLabApiException;

    List<GitlabIssue> searchIssues(GitlabConnection connection, Serializable projectId, String searchTerm)
            throws GitLabApiException;

    /**
     * Returns the library's GitlabRepositoryFile model rather than one of the apiwrapper types, as
     * do getGitlabGroup, getGitlabGroups, getGitlabSubGroups and getVersion.
     */
    GitlabRepositoryFile getRepositoryFile(GitlabConnection connection, Integer projectId, String filePath,
            String ref) throws GitLabApiException;

    List<GitlabSnippet> getProjectSnippets(GitlabConnection connection, Serializable projectId)
            throws GitLabApiException;

    GitlabSnippet getSnippet(GitlabConnection connection, int projectId, int snippetId)
            throws GitLabApiException;

    /**
     * Overload without a project ID, alongside getSnippet(connection, projectId, snippetId) for
     * project snippets.
     */
    GitlabSnippet getSnippet(GitlabConnection connection, int snippetId) throws GitLabApiException;

    List<GitlabRelease> getReleases(GitlabConnection connection, Serializable projectId)
            throws GitLabApiException;

    GitlabRelease getRelease(GitlabConnection connection, int projectId, String tagName)
            throws GitLabApiException;

    /**
     * fromTag and toTag name the tags that bound the commit range, and maximumEntries caps the
     * list size.
     */
    List<GitlabCommit> getCommits(GitlabConnection connection, int projectId, String fromTag, String toTag,
            int maximumEntries) throws GitLabApiException;

    List<GitlabMergeRequest> getCommitMergeRequest(GitlabConnection connection, int projectId, String sha)
            throws GitLabApiException;

    /**
     * milestoneId is a String here while getMilestone takes an int; the IssueFilterBuilder
     * supplies the same query settings as in getIssues.
     */
    List<GitlabIssue> getMilestoneIssues(GitlabConnection connection, Serializable projectId, String milestoneId,
            IssueFilterBuilder filterBuilder) throws GitLabApiException;

    /**
     * MilestonesFilterBuilder.build leaves out state when it is blank or "all", repeats iids[]
     * once per non-null internal ID, and sets per_page to maximumEntries when it is between 1 and
     * 299, else to 300; e.g. iIds [4, null, 7] gives iids[]=4&iids[]=7.
     */
    List<GitlabMilestone> getMilestones(GitlabConnection connection, Serializable projectId,
            MilestonesFilterBuilder milestoneFilterBuilder) throws GitLabApiException;

    GitlabMilestone getMilestone(GitlabConnection connection, Serializable projectId, int milestoneId) throws GitLabApiException;
}
