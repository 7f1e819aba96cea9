/*
 * Serves the REST endpoints under /groups for picking GitLab groups and their epics. Each call
 * first resolves a single connection from the baseUrl query parameter through the shared base
 * class. It then asks the GitLab API for groups or epics and maps each result to an
 * AnnotatedNameValuePair.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.apiwrapper.GitlabEpic;
import at.alrelin.confluence.components.ConfigurationManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.models.GitlabGroup;

@Path("/groups")
@Named("epicsResource")
@Slf4j
public class EpicsResource extends AbstractGitLabResource {

    @Inject
    public EpicsResource(final ConfigurationManager configurationManager,
                         final GitlabApi gitlabApi) {
        super(configurationManager, gitlabApi);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroups(@QueryParam("baseUrl") final String baseUrl, @QueryParam("groupId") final String groupIdString) {
        try {
            final GitlabConnection connection = getConnection(baseUrl);

            // A blank groupId means list groups, and any other value fetches that one group, so
            // the endpoint returns either a JSON array or a single object.
            if (StringUtils.isBlank(groupIdString)) {
                // The arguments 20 and false are handed to the API as they are.
                final List<GitlabGroup> groups = gitlabApi.getGitlabGroups(connection, 20, false);
                final List<AnnotatedNameValuePair> resources = groups.stream()
                        .map(g -> new AnnotatedNameValuePair(g.getFullName(), g.getId()))
                        .collect(Collectors.toList());
                // The anonymous subclass keeps the generic List type at runtime, so JAX-RS can
                // choose a writer for List<AnnotatedNameValuePair>.
                final GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<>(resources) {};

                return Response.ok(entity).build();
            } else {
                // The id is URL-decoded first, so an encoded path such as "a%2Fb" reaches the API
                // as "a/b".
                final String groupId = URLDecoder.decode(groupIdString, StandardCharsets.UTF_8.displayName());
                final GitlabGroup gitlabGroup = gitlabApi.getGitlabGroup(connection, groupId);
                final AnnotatedNameValuePair resourceGroup = new AnnotatedNameValuePair(gitlabGroup.getFullName(), gitlabGroup.getId());
                final GenericEntity<AnnotatedNameValuePair> entity = new GenericEntity<>(resourceGroup) {};
                return Response.ok(entity).build();
            }
        } catch (Exception e) {
            // Catches every exception, including the IllegalArgumentException from getConnection
            // when no single configuration matches, and answers with an empty 500.
            log.error("error on fectching issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

    @GET
    @Path("{groupId}/epics")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEpics(@PathParam("groupId") final Integer groupId, @QueryParam("baseUrl") final String baseUrl) {
        try {
            final GitlabConnection connection = getConnection(baseUrl);

            final List<GitlabEpic> epics = gitlabApi.getGitlabEpics(connection, groupId);
            final List<AnnotatedNameValuePair> resources = epics.stream()
                    .map(epic -> new AnnotatedNameValuePair(epic.getTitle(), epic.getIid()))
                    .collect(Collectors.toList());
            final GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<>(resources) {};
            return Response.ok(entity).build();
        } catch (GitLabApiException e) {
            log.error("error on fectching issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

}
