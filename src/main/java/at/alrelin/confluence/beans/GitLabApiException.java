/*
 * Checked exception for GitLab failures; the wrapping constructor always uses the fixed message
 * "Gitlab error".
 */
package at.alrelin.confluence.beans;

public class GitLabApiException extends Exception {

    public GitLabApiException(String message) {
        super(message);
    }

    public GitLabApiException(Exception e) {
        super("Gitlab error", e);
    }
}
