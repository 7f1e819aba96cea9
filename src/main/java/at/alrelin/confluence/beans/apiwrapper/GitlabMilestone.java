/*
 * Copies the id, number within the project, title, description, state and start and due dates of
 * an org.gitlab.api milestone into a plain bean with getters and setters.
 */
package at.alrelin.confluence.beans.apiwrapper;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * POJO which wraps a GitlabMilestone- object
 */
@Getter
@Setter
public class GitlabMilestone {

    private int id;
    private int iid;
    private String title;
    private String description;
    private String state;
    private Date startDate;
    private Date dueDate;

    /**
     * Constructor
     *
     * @param milestone The GitlabMilestone to wrap
     */
    public GitlabMilestone(org.gitlab.api.models.GitlabMilestone milestone) {
        // GitlabIssue calls this only when the issue has a milestone. A null argument would throw
        // a NullPointerException here.
        id = milestone.getId();
        iid = milestone.getIid();
        title = milestone.getTitle();
        description = milestone.getDescription();
        state = milestone.getState();
        startDate = milestone.getStartDate();
        dueDate = milestone.getDueDate();
    }
}
