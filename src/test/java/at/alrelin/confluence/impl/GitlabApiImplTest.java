/*
 * Runs the GitLab API client against a local GitLab server started once for the class. It checks
 * that filtered issue lists are paged and capped at the filter's maximum, and that a missing
 * project or a wrong token comes back as GitLabApiException wrapping the underlying error.
 */
package at.alrelin.confluence.impl;

import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.IssueFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.stream.Collectors;

import org.gitlab.api.GitlabAPIException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gitlab.GitLabServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GitlabApiImplTest {
    private static GitLabServer gitlab;
    /**
     * A new client for each test, while all tests share the one server.
     */
    private final GitlabApiImpl api = new GitlabApiImpl();

    @BeforeAll
    static void start() {
        gitlab = new GitLabServer(0).start();
    }

    @AfterAll
    static void stop() {
        gitlab.stop();
    }

    private static GitlabConnection connection(String token) {
        return new GitlabConnection.Builder().url(gitlab.getUrl()).apiKey(token).build();
    }

    @Test
    void filteredIssuesArePagedAndCapped() throws Exception {
        IssueFilterBuilder filter = new IssueFilterBuilder(2).setState("opened").setLabel("bug").setSort("asc");
        List<GitlabIssue> issues = api.getIssues(connection(GitLabServer.TOKEN), 1, filter);
        // With a maximum of 2 only the first two matching issues, iids 1 and 4, are returned.
        assertEquals(List.of(1, 4), issues.stream().map(GitlabIssue::getIid).collect(Collectors.toList()));

        // fewer than the maximum on the first page: the second, empty page ends the paging
        assertEquals(List.of(1, 4, 6), api.getIssues(connection(GitLabServer.TOKEN), 1, filter.setMaximumEntries(10))
                .stream().map(GitlabIssue::getIid).collect(Collectors.toList()));
    }

    @Test
    void missingProjectAndWrongTokenSurfaceAsGitLabApiException() {
        // A missing project surfaces with a FileNotFoundException as cause.
        GitLabApiException missing = assertThrows(GitLabApiException.class,
                () -> api.getProject(connection(GitLabServer.TOKEN), "acme/no-such-project", false));
        assertInstanceOf(FileNotFoundException.class, missing.getCause());

        // A wrong token surfaces with the client library's exception carrying response code 401 as
        // cause.
        GitLabApiException unauthorized = assertThrows(GitLabApiException.class,
                () -> api.getProject(connection("wrong-token"), "acme/web-shop", false));
        assertInstanceOf(GitlabAPIException.class, unauthorized.getCause());
        assertEquals(401, ((GitlabAPIException) unauthorized.getCause()).getResponseCode());
    }
}
