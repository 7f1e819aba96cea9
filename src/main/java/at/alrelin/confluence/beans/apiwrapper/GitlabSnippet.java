/*
 * Holds one GitLab snippet mapped from JSON, including its author and a list of file entries, each
 * with a path and raw URL.
 */
package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GitlabSnippet {

    private Long id;

    private String title;

    private String description;

    private String visibility;

    /**
     * Both timestamps stay as the raw JSON strings rather than being parsed into dates.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("project_id")
    private Long projectId;

    @JsonProperty("web_url")
    private String webUrl;

    @JsonProperty("raw_url")
    private String rawUrl;

    private GitlabUser author;

    @JsonProperty("file_name")
    private String fileName;

    private String content;

    /**
     * Starts empty so getFiles never returns null unless a setter passes null.
     */
    private List<File> files = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    public static class File {

        private String path;

        @JsonProperty("raw_url")
        private String rawUrl;
    }
}
