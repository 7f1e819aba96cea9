/*
 * Flattens a GitLab library merge request into a bean whose nested users become this package's
 * GitlabUser wrappers and whose milestone shrinks to its id. The copying constructor is the main
 * way to build one, while the no-argument constructor and setters allow filling it field by field.
 */
package at.alrelin.confluence.beans.apiwrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * POJO which wraps a GitlabMergeRequest- object
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@SuppressWarnings("WeakerAccess")
public class GitlabMergeRequest {

    /**
     * Equality and hash code depend on this id only, so two wrappers of the same merge request
     * compare equal even when other fields differ, and two with a null id are also equal.
     */
    private Integer id;
    private Integer iid;
    private String title;
    private String state;
    private String description;
    private boolean closed;
    private boolean merged;
    private GitlabUser author;
    private GitlabUser assignee;
    private List<String> labels;
    private int upvotes;
    private int downvotes;
    private String targetBranch;
    private String sourceBranch;
    private Integer projectId;
    private Integer sourceProjectId;
    private Integer targetProjectId;
    private Integer milestoneId;
    private Date updatedAt;
    private Date createdAt;
    private Date mergedAt;
    private Date closedAt;
    private GitlabUser closedBy;
    private GitlabUser mergedBy;
    private String mergeCommitSHA;
    private String mergeStatus;
    private String webUrl;
    private String sha;

    /**
     * Constructor
     *
     * @param mergeRequest The GitlabMergeRequest to wrap
     */
    public GitlabMergeRequest(org.gitlab.api.models.GitlabMergeRequest mergeRequest) {
        id = mergeRequest.getId();
        iid = mergeRequest.getIid();
        title = mergeRequest.getTitle();
        state = mergeRequest.getState();
        description = mergeRequest.getDescription();
        closed = mergeRequest.isClosed();
        merged = mergeRequest.isMerged();
        // Each user field is wrapped only when present; a missing author, assignee, merger or
        // closer stays null.
        author = mergeRequest.getAuthor() != null ? new GitlabUser(mergeRequest.getAuthor()) : null;
        assignee = mergeRequest.getAssignee() != null ? new GitlabUser(mergeRequest.getAssignee()) : null;
        // Arrays.asList gives a fixed-size list backed by the source array, so adding or removing
        // labels on it throws, whereas a missing label array yields an empty, growable ArrayList.
        labels = mergeRequest.getLabels() != null ? Arrays.asList(mergeRequest.getLabels()) : new ArrayList<>();
        upvotes = mergeRequest.getUpvotes();
        downvotes = mergeRequest.getDownvotes();
        targetBranch = mergeRequest.getTargetBranch();
        sourceBranch = mergeRequest.getSourceBranch();
        projectId = mergeRequest.getProjectId();
        sourceProjectId = mergeRequest.getSourceProjectId();
        targetProjectId = mergeRequest.getTargetProjectId();
        // Only the milestone's id is kept; with no milestone it stays null.
        milestoneId = mergeRequest.getMilestone() != null ? mergeRequest.getMilestone().getId() : null;
        updatedAt = mergeRequest.getUpdatedAt();
        createdAt = mergeRequest.getCreatedAt();
        mergedAt = mergeRequest.getMergedAt();
        closedAt = mergeRequest.getClosedAt();
        mergedBy = mergeRequest.getMergedBy() != null ? new GitlabUser(mergeRequest.getMergedBy()) : null;
        closedBy = mergeRequest.getClosedBy() != null ? new GitlabUser(mergeRequest.getClosedBy()) : null;
        mergeCommitSHA = mergeRequest.getMergeCommitSHA();
        mergeStatus = mergeRequest.getMergeStatus();
        webUrl = mergeRequest.getWebUrl();
        sha = mergeRequest.getSha();
    }
}
