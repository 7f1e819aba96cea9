/*
 * Jackson-bound shape of a GitLab note, with Lombok generating accessors. Unknown JSON properties
 * are ignored, and created_at is mapped explicitly to createdAt.
 */
package at.alrelin.confluence.beans.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.gitlab.api.models.GitlabUser;

@Getter
@Setter
@JsonAutoDetect
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabNote {
    /**
     * Relative path segment for the notes resource.
     */
    public static final String URL = "/notes";

    private Long id;
    private String body;
    private String attachment;
    private GitlabUser author;
    private boolean system;

    @SuppressWarnings("unused")
    private boolean upvote;
    @SuppressWarnings("unused")
    private boolean downvote;

    @JsonProperty("created_at")
    private Date createdAt;
}
