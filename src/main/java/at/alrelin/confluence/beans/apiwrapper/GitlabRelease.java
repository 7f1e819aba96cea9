/*
 * Holds one GitLab release mapped from JSON, whose author and commit use this package's wrapper
 * types.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(of = "tagName")
public class GitlabRelease {

    /**
     * Equality and hash code use the tag name only, so releases with the same tag are treated as
     * equal.
     */
    @JsonProperty("tag_name")
    private String tagName;

    private String name;

    private String description;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("released_at")
    private Date releasedAt;

    private GitlabUser author;

    private GitlabCommit commit;

    @JsonProperty("commit_path")
    private String commitPath;

    @JsonProperty("tag_path")
    private String tagPath;
}
