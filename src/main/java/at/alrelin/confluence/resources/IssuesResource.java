/*
 * Serves JSON endpoints under /projects/issues that read issues from a GitLab server for a chart,
 * a single-issue lookup, a label list and a text search. Each endpoint URL-decodes the project id,
 * gets a GitlabConnection from the requested base URL through the inherited getConnection, queries
 * gitlabApi and maps the results into response objects. A GitLabApiException becomes an HTTP 500
 * response. Lists and single values are wrapped in GenericEntity so their type arguments reach the
 * JSON writer.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.IssueFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabIssue;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.beans.model.GitlabChartIssue;
import at.alrelin.confluence.components.ConfigurationManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Path("/projects/issues")
@Named("issuesResource")
@Slf4j
public class IssuesResource extends AbstractGitLabResource {

    @Inject
    public IssuesResource(ConfigurationManager configurationManager, GitlabApi gitlabApi) {
        super(configurationManager, gitlabApi);
    }


    /**
     * POST /chart reads an IssuesChartRequest body and returns up to maxEntries issues, newest
     * created first, limited by the request's from and to dates.
     */
    @POST
    @Path("/chart")
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getIssuesForChart(final IssuesChartRequest issuesChartRequest) {
        try {
            // The id arrives URL-encoded, so "group%2Fproject" is decoded to "group/project"
            // before it is used for lookups.
            String projectId = URLDecoder.decode(issuesChartRequest.getProjectId(), StandardCharsets.UTF_8.displayName());
            GitlabConnection connection = getConnection(issuesChartRequest.getGitLabBaseUrl());
            // The project is fetched because the project-issue query needs its numeric id and each
            // GitlabChartIssue is built with it.
            GitlabProject gitlabProject = gitlabApi.getProject(connection, projectId, false);
            IssueFilterBuilder filterBuilder = new IssueFilterBuilder(issuesChartRequest.getMaxEntries())
                    .setOrderBy("created_at")
                    .setSort("Desc")
                    .setFromDate(issuesChartRequest.getFromDate())
                    .setToDate(issuesChartRequest.getToDate());
            // A blank milestone id, such as "" or "  ", queries the project's issues by numeric
            // id; any other value, such as "7", queries that milestone's issues by the decoded id
            // string. Both paths use the same filter.
            List<GitlabIssue> issues = StringUtils.isBlank(issuesChartRequest.getMilestoneId()) ?
                    gitlabApi.getIssues(connection, gitlabProject.getId(), filterBuilder) :
                    gitlabApi.getMilestoneIssues(connection, projectId, issuesChartRequest.getMilestoneId(), filterBuilder);

            List<GitlabChartIssue> chartIssues = issues.stream().map(i -> new GitlabChartIssue(i, gitlabProject)).collect(Collectors.toList());
            // The anonymous subclass keeps List<GitlabChartIssue> available at runtime so the list
            // can be serialized with its element type.
            GenericEntity<List<GitlabChartIssue>> entity = new GenericEntity<List<GitlabChartIssue>>(chartIssues) {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e) {
            log.error("error on fetching chart issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

    /**
     * GET on the resource root returns one issue as a title/id pair. issueIdString must parse as a
     * decimal int, otherwise Integer.parseInt throws NumberFormatException, which this catch does
     * not handle.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getIssueById(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("issueId") final String issueIdString,
            @QueryParam("baseUrl") final String baseUrl
    ) {
        try {
            String projectId = URLDecoder.decode(projectIdString, StandardCharsets.UTF_8.displayName());
            int issueId = Integer.parseInt(issueIdString);
            GitlabConnection connection = getConnection(baseUrl);
            GitlabIssue issue = gitlabApi.getIssue(connection, projectId, issueId);

            // This pair uses getId(), while the label and search endpoints pair titles with
            // getIid().
            AnnotatedNameValuePair resourceIssue = new AnnotatedNameValuePair(issue.getTitle(), issue.getId());
            GenericEntity<AnnotatedNameValuePair> entity = new GenericEntity<AnnotatedNameValuePair>(resourceIssue) {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e) {
            log.error("error on fectching issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

    /**
     * GET /labels returns every issue of the project as title/iid pairs, or only those carrying
     * the given label when one is supplied.
     */
    @GET
    @Path("/labels")
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getIssues(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("label") final String label,
            @QueryParam("baseUrl") final String baseUrl
    ) {
        try {
            String projectId = URLDecoder.decode(projectIdString, StandardCharsets.UTF_8.displayName());
            GitlabConnection connection = getConnection(baseUrl);
            GitlabProject gitlabProject = gitlabApi.getProject(connection, projectId, false);

            // A blank label calls the overload that takes the project object; otherwise a
            // default-sized filter restricted to the label is used.
            List<GitlabIssue> issues = StringUtils.isBlank(label) ? gitlabApi.getIssues(connection, gitlabProject)
                    : gitlabApi.getIssues(connection, gitlabProject.getId(), new IssueFilterBuilder().setLabel(label));

            List<AnnotatedNameValuePair> resources = issues.stream()
                    .map(p -> new AnnotatedNameValuePair(p.getTitle(), p.getIid()))
                    .collect(Collectors.toList());
            GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(resources) {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e) {
            log.error("error on fectching issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIssuesByName(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("baseUrl") final String baseUrl,
            @QueryParam("text") final String text
    ) {
        try {
            String projectId = URLDecoder.decode(projectIdString, StandardCharsets.UTF_8.displayName());
            GitlabConnection connection = getConnection(baseUrl);

            // A connection missing either its URL or its API key is rejected before any API call.
            // The exception is caught by the generic handler below, so the client receives 500
            // with "GitLab is not configured".
            if (StringUtils.isBlank(connection.getUrl()) || StringUtils.isBlank(connection.getApiKey())) {
                throw new RuntimeException("GitLab is not configured");
            }

            List<GitlabIssue> issues = gitlabApi.searchIssues(connection, projectId, text);

            List<AnnotatedNameValuePair> resources = issues.stream()
                    .map(p -> new AnnotatedNameValuePair(p.getTitle(), p.getIid()))
                    .collect(Collectors.toList());
            GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(resources) {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e) {
            log.error("error on fetching issues from gitlab", e);
            // For API failures the body is the message of the exception's cause, not of the
            // exception itself.
            return Response.serverError().entity(e.getCause().getMessage()).status(500).build();
        } catch (Exception e) {
            log.error("error on fetching issues from gitlab", e);
            return Response.serverError().entity(e.getMessage()).status(500).build();
        }
    }

    /**
     * Request body of the chart endpoint; unknown JSON properties are ignored, and maxEntries
     * stays 100 when the body omits it.
     */
    @Getter @Setter @FieldDefaults(level = AccessLevel.PRIVATE) @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    public static class IssuesChartRequest {
        String projectId;
        String gitLabBaseUrl;
        String milestoneId;
        int maxEntries = 100;
        String fromDate;
        String toDate;
    }

}
