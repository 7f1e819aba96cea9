/*
 * Flattens a GitLab issue and its project into the fields a chart needs: a start and end date, a
 * web link and an overdue flag, all fixed when the object is built.
 */
package at.alrelin.confluence.beans.model;

import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@JsonAutoDetect
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabChartIssue {
    private int id;
    private int iid;
    private int projectId;
    private String title;

    private String state;
    private Date startDate;
    private Date endDate;
    private Date closedDate;
    private String webUrl;
    private boolean overdue;

    public GitlabChartIssue(GitlabIssue issue, GitlabProject gitlabProject) {
        this.id = issue.getId();
        this.iid = issue.getIid();
        this.projectId = issue.getProjectId();
        this.title = issue.getTitle();
        this.state = issue.getState();

        this.startDate = issue.getCreatedAt();
        this.closedDate = issue.getClosedAt();
        this.overdue = isIssueOverdue(issue);
        // An open issue ends at the moment of construction, so its span reaches the current time.
        this.endDate = this.closedDate == null ? new Date() : this.closedDate;

        // Links use the project-scoped iid, e.g. iid 7 gives the project URL followed by
        // /-/issues/7. Without a project there is no link.
        this.webUrl = gitlabProject != null ? gitlabProject.getWebUrl() + "/-/issues/" + issue.getIid() : null;
    }

    /**
     * The issue's own due date wins: the issue is overdue if that date lies before the close date,
     * or before now while still open. Only closed issues fall back to the milestone due date, so
     * an open issue with only a milestone date is never overdue.
     */
    private boolean isIssueOverdue(GitlabIssue issue) {
        Date closedDate = issue.getClosedAt();
        if (issue.getDueDate() != null) {
            return closedDate != null ? issue.getDueDate().before(closedDate) : issue.getDueDate().before(new Date());

        } else if (closedDate != null && issue.getMilestone() != null && issue.getMilestone().getDueDate() != null) {
            return issue.getMilestone().getDueDate().before(closedDate);
        }

        return false;
    }
}
