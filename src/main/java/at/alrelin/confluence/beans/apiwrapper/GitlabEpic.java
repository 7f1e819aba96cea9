/*
 * Holds one GitLab epic as mapped from JSON, with snake_case keys bound to camelCase fields
 * through Jackson annotations; with no constructor of its own, it is built empty and filled
 * through setters.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GitlabEpic {

    private int id;

    private int iid;

    @JsonProperty("group_id")
    private int groupId;

    @JsonProperty("parent_id")
    private int parentId;

    @JsonProperty("parent_iid")
    private int parentIid;

    private String title;

    private String description;

    private boolean confidential;

    /**
     * Uses the GitLab library's user model directly, not this package's GitlabUser wrapper.
     */
    private org.gitlab.api.models.GitlabUser author;

    @JsonProperty("start_date")
    private Date startDate;

    @JsonProperty("end_date")
    private Date endDate;

    @JsonProperty("due_date")
    private Date dueDate;

    private String state;

    @JsonProperty("web_url")
    private String webUrl;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("updated_at")
    private Date updatedAt;

    @JsonProperty("closed_at")
    private Date closedAt;

    /**
     * Starts empty so getLabels returns a list rather than null when no labels are set.
     */
    private List<String> labels = new ArrayList<>();

    @JsonProperty("upvotes")
    private int upVotes;

    @JsonProperty("downvotes")
    private int downVotes;

    private int openCount;

    private int closedCount;
}
