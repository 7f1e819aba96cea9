package at.alrelin.confluence.beans.apiwrapper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Container that holds Info about GitLab- Epic- Issues
 */
@Getter
@Setter
@Accessors(chain = true)
public class GitlabEpicIssues {
    /**
     * chain = true makes every setter return this, so values can be set in one expression.
     */
    private int epicId;
    private int closedCount;
    private int openCount;
    private int total;
    List<GitlabIssue> issues;
}
