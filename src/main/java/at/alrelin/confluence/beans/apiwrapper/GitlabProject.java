/*
 * Wraps an org.gitlab.api project in a bean with getters and setters. The constructor copies
 * names, description, default branch, visibility, urls, last activity, star and fork counts, and
 * tags. There is no Jackson mapping or no-argument constructor. Equality and hash code use only
 * the id, so two wrappers of one project are equal even if taken at different times.
 */
package at.alrelin.confluence.beans.apiwrapper;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * POJO which wraps a GitlabProject- object
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class GitlabProject {

    /**
     * This is the only field equals and hashCode read. It is an Integer, so two projects whose ids
     * are both null count as equal.
     */
    private Integer id;
    private String name;
    private String nameWithNamespace;
    private String description;
    private String defaultBranch;
    private String visibility;
    private String webUrl;
    private String avatarUrl;
    private Date lastActivityAt;
    private Integer starCount;
    private Integer forksCount;
    private List<String> tagList;

    /**
     * Constructor
     *
     * @param project The GitlabProject to wrap
     */
    public GitlabProject(org.gitlab.api.models.GitlabProject project) {
        // There is no null check, so a null project throws a NullPointerException.
        id = project.getId();
        name = project.getName();
        nameWithNamespace = project.getNameWithNamespace();
        description = project.getDescription();
        defaultBranch = project.getDefaultBranch();
        visibility = project.getVisibility();
        webUrl = project.getWebUrl();
        avatarUrl = project.getAvatarUrl();
        lastActivityAt = project.getLastActivityAt();
        starCount = project.getStarCount();
        forksCount = project.getForksCount();
        // The tag list is assigned as the library returns it.
        tagList = project.getTagList();
    }
}
