/*
 * Holds one GitLab commit, filled in either of two ways. Jackson can read it from GitLab's
 * snake_case JSON through the no-argument constructor and the @JsonProperty names, skipping
 * unknown properties. Otherwise the constructor copies each field from the org.gitlab.api commit
 * model. Equality and hash code read only the id.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * POJO which wraps a GitlabCommit- object, also read directly from GitLab's JSON
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabCommit {

    /**
     * This is the only field that equals and hashCode read, so set it before an instance goes into
     * a set or map.
     */
    private String id;

    @JsonProperty("short_id")
    private String shortId;

    private String title;

    private String message;

    @JsonProperty("author_name")
    private String authorName;

    @JsonProperty("author_email")
    private String authorEmail;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("committed_date")
    private Date committedDate;

    @JsonProperty("authored_date")
    private Date authoredDate;

    @JsonProperty("parent_ids")
    private List<String> parentIds;

    /**
     * Constructor
     *
     * @param commit The GitlabCommit to wrap
     */
    public GitlabCommit(org.gitlab.api.models.GitlabCommit commit) {
        // There is no null check, so a null commit throws a NullPointerException here.
        id = commit.getId();
        shortId = commit.getShortId();
        title = commit.getTitle();
        message = commit.getMessage();
        authorName = commit.getAuthorName();
        authorEmail = commit.getAuthorEmail();
        createdAt = commit.getCreatedAt();
        committedDate = commit.getCommittedDate();
        authoredDate = commit.getAuthoredDate();
        // The list is assigned exactly as the library returns it.
        parentIds = commit.getParentIds();
    }
}
