/*
 * Copies a GitLab commit diff's old and new path and its new, renamed and deleted flags into a
 * Lombok bean, which can also be built empty and filled through setters.
 */
package at.alrelin.confluence.beans.apiwrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GitlabCommitDiff {

    /**
     * Constructor
     *
     * @param commitDiff The GitlabCommit- diff to wrap
     */
    public GitlabCommitDiff(org.gitlab.api.models.GitlabCommitDiff commitDiff) {
        newPath = commitDiff.getNewPath();
        oldPath = commitDiff.getOldPath();
        newFile = commitDiff.getNewFile();
        renamedFile = commitDiff.getRenamedFile();
        deletedFile = commitDiff.getDeletedFile();
    }

    private String newPath, oldPath;
    private boolean newFile, renamedFile, deletedFile;
}
