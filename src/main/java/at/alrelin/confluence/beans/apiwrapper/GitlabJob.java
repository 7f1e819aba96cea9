/*
 * A CI job read straight from GitLab's JSON by Jackson through the no-argument constructor.
 * Snake_case names are mapped with @JsonProperty, the other fields match their JSON names, and
 * unknown properties are skipped. The nested user and commit objects are read into GitlabUser and
 * GitlabCommit.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A CI job, read directly from GitLab's JSON
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabJob {

    private Integer id;

    private String name;

    private String stage;

    private String status;

    private String ref;

    /**
     * This field is primitive, so a missing or null value in the JSON leaves it false.
     */
    private boolean tag;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("started_at")
    private Date startedAt;

    @JsonProperty("finished_at")
    private Date finishedAt;

    /**
     * This is a wrapper type, so it stays null when the JSON has no duration.
     */
    private Double duration;

    @JsonProperty("web_url")
    private String webUrl;

    private GitlabUser user;

    private GitlabCommit commit;
}
