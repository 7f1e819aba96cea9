package at.alrelin.confluence.beans.apiwrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class GitlabBranch {

    /**
     * Constructor
     *
     * @param gitlabBranch The GitlabBranch to wrap
     */
    public GitlabBranch(org.gitlab.api.models.GitlabBranch gitlabBranch) {
        // A null gitlabBranch throws a NullPointerException here.
        name = gitlabBranch.getName();
        // protected is a Java keyword, so the field is named branchProtected and mapped back to
        // the "protected" JSON key.
        branchProtected = gitlabBranch.isProtected();
    }

    /**
     * Plain old name of the actual branch
     */
    @JsonProperty("name")
    private String name;

    /**
     * Designating wether the branch is protected
     */
    @JsonProperty("protected")
    private boolean branchProtected;
}
