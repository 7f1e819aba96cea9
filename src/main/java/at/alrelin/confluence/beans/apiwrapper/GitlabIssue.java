/*
 * Wraps an org.gitlab.api issue in a bean that has getters for every field the plug-in shows.
 * Nested milestone and user objects become this package's wrappers. Missing label and assignee
 * collections become empty lists, and a missing milestone, author or assignee stays null. The due
 * date is converted from a calendar date to a Date. Closed date and web url have no getters in the
 * library, so they are read from its private fields by reflection. There is no no-argument
 * constructor or Jackson mapping, so instances only come from this constructor.
 */
package at.alrelin.confluence.beans.apiwrapper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * POJO which wraps a GitlabIssue- object
 */
@Getter
@Setter
public class GitlabIssue {

    private int id;
    private int iid;
    private int projectId;
    private String title;
    private String state;
    private String description;
    private List<String> labels;
    private GitlabMilestone milestone;
    private GitlabUser author;
    private GitlabUser assignee;
    private List<GitlabUser> assignees;
    private Integer userNotesCount;
    private Integer upVotes;
    private Integer downVotes;
    private Date dueDate;
    private Date createdAt;
    private Date updatedAt;
    private Date closedAt;
    private String webUrl;

    /**
     * Constructor
     *
     * @param issue The GitlabIssue to wrap
     */
    @SneakyThrows
    public GitlabIssue(org.gitlab.api.models.GitlabIssue issue) {
        id = issue.getId();
        iid = issue.getIid();
        projectId = issue.getProjectId();
        title = issue.getTitle();
        state = issue.getState();
        description = issue.getDescription();
        // Arrays.asList returns a fixed-size list backed by the library's array, so set works but
        // add and remove throw UnsupportedOperationException. A null array becomes an empty
        // ArrayList instead, so labels is never null.
        labels = issue.getLabels() != null ? Arrays.asList(issue.getLabels()) : new ArrayList<>();
        milestone = issue.getMilestone() != null ? new GitlabMilestone(issue.getMilestone()) : null;
        author = issue.getAuthor() != null ? new GitlabUser(issue.getAuthor()) : null;
        assignee = issue.getAssignee() != null ? new GitlabUser(issue.getAssignee()) : null;
        // Each library user is wrapped through the GitlabUser constructor. A null list gives an
        // empty list, so assignees is never null.
        assignees = issue.getAssignees() != null
                ? issue.getAssignees().stream().map(GitlabUser::new).collect(Collectors.toList()) : new ArrayList<>();
        userNotesCount = issue.getUserNotesCount();
        upVotes = issue.getUpVotes();
        downVotes = issue.getDownVotes();
        // The library gives the due date without a time. atStartOfDay places it at midnight in the
        // JVM's default time zone, so the same due date maps to different instants on servers set
        // to different zones.
        dueDate = issue.getDueDate() != null ? Date.from(issue.getDueDate().atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
        createdAt = issue.getCreatedAt();
        updatedAt = issue.getUpdatedAt();
        // the library maps closed_at and web_url, but has no getters for them
        closedAt = (Date) FieldUtils.readField(issue, "closedAt", true);
        webUrl = (String) FieldUtils.readField(issue, "webUrl", true);
    }
}
