/*
 * A GitLab user with id, username, name and avatar url. The constructor fills it from the
 * org.gitlab.api model, as for issue authors and assignees. Jackson fills it from JSON through the
 * no-argument constructor, as for a job's user.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * POJO which wraps a GitlabUser- object (author, assignee)
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabUser {

    private Integer id;
    private String username;
    private String name;

    /**
     * This is the only field whose JSON name differs from its own.
     */
    @JsonProperty("avatar_url")
    private String avatarUrl;

    /**
     * Constructor
     *
     * @param user The GitlabUser to wrap
     */
    public GitlabUser(org.gitlab.api.models.GitlabUser user) {
        // GitlabIssue only passes non-null users here.
        id = user.getId();
        username = user.getUsername();
        name = user.getName();
        avatarUrl = user.getAvatarUrl();
    }
}
