/*
 * Serves the GET endpoints under /projects, which turn GitLab data into small name/value objects
 * for a UI: branch names, projects, milestones, snippets and releases. Each handler gets a
 * GitlabConnection for the baseUrl parameter from the inherited getConnection, calls GitlabApi,
 * and maps the results. The results are wrapped in anonymous GenericEntity subclasses so the
 * generic list type reaches the JSON writer. Snippet search alone keeps state: a per-resource
 * cache of each project's full snippet list, keyed by connection URL and project id, which is
 * swept for expired entries on every search. GitLabApiException becomes a 500, and most handlers
 * also turn other exceptions into a 500 carrying the message.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.beans.MilestonesFilterBuilder;
import at.alrelin.confluence.beans.apiwrapper.GitlabBranch;
import at.alrelin.confluence.beans.apiwrapper.GitlabMilestone;
import at.alrelin.confluence.beans.apiwrapper.GitlabProject;
import at.alrelin.confluence.beans.apiwrapper.GitlabRelease;
import at.alrelin.confluence.beans.apiwrapper.GitlabSnippet;
import at.alrelin.confluence.components.ConfigurationManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.ConcurrentReferenceHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

@Named("projectsResource")
@Path("/projects")
@Slf4j
public class ProjectsResource extends AbstractGitLabResource
{
    /**
     * Lifetime of a snippet cache entry in milliseconds: 3 * 60 * 1000 = 180000. It is checked
     * only in cleanUpSnippets.
     */
    public static final long CACHE_TIMEOUT = 3 * 60 * 1000; // 3 minutes
    /**
     * Caps the branch search and the unfiltered project list in getProjectsByName.
     */
    public static final int DEFAULT_RECORD_COUNT = 20;

    /**
     * Snippet cache: the left value is the fetch time in epoch milliseconds and the right value is
     * the snippet list. Spring's ConcurrentReferenceHashMap uses soft references by default, so
     * the garbage collector may drop entries at any time, and a lookup must always handle a miss
     * by fetching again.
     */
    private final ConcurrentReferenceHashMap<String, Pair<Long, List<GitlabSnippet>>> projectSnippets = new ConcurrentReferenceHashMap<>();

    @Inject
    public ProjectsResource(final ConfigurationManager configurationManager,
                            final GitlabApi gitlabApi)
    {
        super(configurationManager, gitlabApi);
    }

    /**
     * Returns branch names matching text, with a "default" entry put first when text is blank or
     * is a substring of "default". For example, "def" gives ["default", ...matches], while "main"
     * gives only the matches. A blank projectId returns an empty list without calling GitLab.
     */
    @GET
    @Path("/branches/search")
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response searchBranches(
            @QueryParam("text") final String text,
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("baseUrl") final String baseUrl)
    {
        // Resolved outside the try, so a failure here is not turned into a 500 by the catch below;
        // @SneakyThrows lets checked exceptions propagate.
        GitlabConnection gitlabConnection = getConnection(baseUrl);

        try
        {
            if (StringUtils.isBlank(projectIdString))
            {
                GenericEntity<List<String>> entity = new GenericEntity<List<String>>(Collections.<String>emptyList())
                {
                };
                return Response.ok(entity).build();
            }

            // Decoding and then encoding gives the same form whether the id arrives raw or already
            // encoded: both "group/proj" and "group%2Fproj" become "group%2Fproj". The encoded
            // form is what searchBranches receives.
            final String projectId = URLEncoder.encode(URLDecoder.decode(projectIdString, UTF_8.displayName()),UTF_8.displayName());

            List<String> branches = gitlabApi.searchBranches(gitlabConnection, projectId, DEFAULT_RECORD_COUNT, text)
                                             .stream()
                                             .map(GitlabBranch::getName)
                                             .collect(Collectors.toList());

            List<String> resultBranches = new ArrayList<>();
            if (StringUtils.isBlank(text) || "default".contains(text))
            {
                resultBranches.add("default");
                resultBranches.addAll(branches);
            }
            else
            {
                // Uses the fetched list itself rather than a copy, since nothing is added in this
                // branch.
                resultBranches = branches;
            }

            GenericEntity<List<String>> entity = new GenericEntity<List<String>>(resultBranches)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fetching branches for project " + projectIdString, e);
            return Response.serverError().status(500).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @SneakyThrows
    public Response getProjectById(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("baseUrl") final String baseUrl)
    {
        GitlabConnection gitlabConnection = getConnection(baseUrl);

        try
        {
            if (StringUtils.isBlank(projectIdString))
            {
                List<GitlabProject> projects = gitlabApi.getProjects(gitlabConnection, 300, false);

                List<AnnotatedNameValuePair> resourceProjects = projects.stream()
                                                                    .map(p -> new AnnotatedNameValuePair(p.getNameWithNamespace(), p.getId().intValue()))
                                                                    .collect(Collectors.toList());

                GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(
                        resourceProjects) {};
                return Response.ok(entity).build();
            }

            // Here the id is only decoded, not encoded again as in searchBranches.
            final String projectId = URLDecoder.decode(projectIdString, UTF_8.displayName());

            GitlabProject gitlabProject = gitlabApi.getProject(gitlabConnection, projectId, false);

            AnnotatedNameValuePair resourceProject = new AnnotatedNameValuePair(gitlabProject.getName(),
                                                                                gitlabProject.getId().intValue(),
                                                                                gitlabProject.getNameWithNamespace());

            GenericEntity<AnnotatedNameValuePair> entity = new GenericEntity<AnnotatedNameValuePair>(resourceProject)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fetching projects from gitlab");
            return Response.serverError().status(500).build();
        }
    }

    /**
     * Resolves a milestone to a title/id pair. It first treats milestoneId as the milestone's id,
     * and if that call throws, it looks the value up as a project-scoped IID instead.
     * Configuration errors, a non-numeric id and a missing milestone all reach the generic catch
     * and become a 500 whose body is the exception message.
     */
    @GET
    @Path("/milestone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectMilestone(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("baseUrl") final String baseUrl,
            @QueryParam("milestoneId") final String milestoneId)
    {
        try
        {
            final String projectId = URLDecoder.decode(projectIdString, UTF_8.displayName());
            GitlabConnection connection = getConnection(baseUrl);

            // An unconfigured connection is reported through the generic catch, which puts "GitLab
            // is not configured" in the 500 body.
            if (StringUtils.isBlank(connection.getUrl()) || StringUtils.isBlank(connection.getApiKey()))
            {
                throw new RuntimeException("GitLab is not configured");
            }

            GitlabMilestone milestone = null;
            try
            {
                // The catch below takes any Exception, including a GitLabApiException from this
                // call. A non-numeric milestoneId throws here and again at the parse inside the
                // catch; that second exception reaches the outer handler.
                milestone = gitlabApi.getMilestone(connection, projectId, Integer.parseInt(milestoneId));
            }
            catch(Exception e)
            {
                // fall back to looking the milestone up by its IID
                log.warn("Could not get milestone, trying iid: " + milestoneId);
                MilestonesFilterBuilder filterBuilder = new MilestonesFilterBuilder().setIIds(Collections.singletonList(Integer.parseInt(milestoneId)));
                List<GitlabMilestone> milestones = gitlabApi.getMilestones(connection, projectId, filterBuilder);
                // Takes the first match. An empty result leaves milestone null, which is reported
                // as not found below.
                if(!milestones.isEmpty())
                {
                    milestone = milestones.get(0);
                }
            }

            if(milestone == null)
            {
                throw new RuntimeException("Milestone with ID " + milestoneId + " not found");
            }

            GenericEntity<AnnotatedNameValuePair> entity = new GenericEntity<AnnotatedNameValuePair>(new AnnotatedNameValuePair(
                    milestone.getTitle(), milestone.getId()))
                    {
                    };
            return Response.ok(entity).build();
        }
        catch (GitLabApiException e)
        {
            log.error("error on fetching milestone from gitlab", e);
            // The body is the message of the exception's cause, not of the exception itself.
            return Response.serverError().entity(e.getCause().getMessage()).status(500).build();
        }
        catch (Exception e)
        {
            log.error("error on fetching milestone from gitlab", e);
            return Response.serverError().entity(e.getMessage()).status(500).build();
        }
    }

    /**
     * Filtering by title is left to GitLab through the filter's search value, with at most 300
     * entries returned; each result is mapped to a title/id pair.
     */
    @GET
    @Path("/milestones/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectMilestonesByTitle(
            @QueryParam("projectId") final String projectIdString,
            @QueryParam("baseUrl") final String baseUrl,
            @QueryParam("text") final String text)
    {
        try
        {
            final String projectId = URLDecoder.decode(projectIdString, UTF_8.displayName());
            GitlabConnection connection = getConnection(baseUrl);

            if (StringUtils.isBlank(connection.getUrl()) || StringUtils.isBlank(connection.getApiKey()))
            {
                throw new RuntimeException("GitLab is not configured");
            }

            MilestonesFilterBuilder filterBuilder = new MilestonesFilterBuilder()
                    .setSearch(text)
                    .setMaximumEntries(300);

            List<GitlabMilestone> milestones = gitlabApi.getMilestones(connection, projectId,
                                                                       filterBuilder);

            List<AnnotatedNameValuePair> resources = milestones.stream()
                                                               .map(p -> new AnnotatedNameValuePair(p.getTitle(), p.getId()))
                                                               .collect(Collectors.toList());

            GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(resources)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fetching milestones from gitlab", e);
            return Response.serverError().entity(e.getCause().getMessage()).status(500).build();
        } catch (Exception e)
        {
            log.error("error on fetching milestones from gitlab", e);
            return Response.serverError().entity(e.getMessage()).status(500).build();
        }
    }

    /**
     * Matches snippets by title locally against the cached full snippet list of the project,
     * rather than asking GitLab to filter. A blank text returns an empty list without touching the
     * cache or GitLab, though the id is still decoded and the configuration still checked first.
     */
    @GET
    @Path("/snippets/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectSnippetsByTitle(@QueryParam("projectId") final String projectIdString,
                                              @QueryParam("baseUrl") final String baseUrl,
                                              @QueryParam("text") final String text)
    {
        try
        {
            final String projectId = URLDecoder.decode(projectIdString, UTF_8.displayName());
            GitlabConnection gitlabConnection = getConnection(baseUrl);

            if (StringUtils.isBlank(gitlabConnection.getUrl()) || StringUtils.isBlank(gitlabConnection.getApiKey()))
            {
                throw new RuntimeException("GitLab is not configured");
            }

            List<AnnotatedNameValuePair> result = new ArrayList<>();
            if (!StringUtils.isBlank(text))
            {
                // Sweeping before the lookup ensures an entry older than CACHE_TIMEOUT is never
                // served; it is fetched again instead.
                cleanUpSnippets();

                // The instance URL is part of the key so that the same project id on two GitLab
                // instances gets separate entries, e.g. "<url> 42".
                String cacheKey = gitlabConnection.getUrl() + " " + projectId;
                Pair<Long, List<GitlabSnippet>> data = projectSnippets.get(cacheKey);

                List<GitlabSnippet> snippets = null;
                if (data == null)
                {
                    snippets = gitlabApi.getProjectSnippets(gitlabConnection, projectId);
                    // Stamped with the fetch time, which cleanUpSnippets compares against
                    // CACHE_TIMEOUT. Two concurrent misses may both fetch, and the later put
                    // replaces the earlier one.
                    projectSnippets.put(cacheKey, ImmutablePair.of(System.currentTimeMillis(), snippets));
                }
                else
                {
                    snippets = data.getRight();
                }

                // The match is a case-insensitive substring test: text "Util" matches the title
                // "string utils".
                result = snippets.stream()
                                 .filter(snippet -> snippet.getTitle().toLowerCase().contains(text.toLowerCase()))
                                 .map(p -> new AnnotatedNameValuePair(p.getTitle(), p.getId().longValue()))
                                 .collect(Collectors.toList());
            }

            GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(result)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fetching project snippets from gitlab", e);
            return Response.serverError().entity(e.getCause().getMessage()).status(500).build();
        } catch (Exception e)
        {
            log.error("error on fetching project snippets from gitlab", e);
            return Response.serverError().entity(e.getMessage()).status(500).build();
        }
    }

    /**
     * Removing through the values() view also removes the keys from the map. An entry stamped at
     * t=0 survives while 0 + 180000 >= now, so it is removed from t=180001 on.
     */
    private void cleanUpSnippets()
    {
        long now = System.currentTimeMillis();
        projectSnippets.values().removeIf(pair -> pair.getLeft() + CACHE_TIMEOUT < now);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/releases")
    @SneakyThrows
    public Response getReleases(@QueryParam("projectId") final String projectIdString,
                                @QueryParam("baseUrl") final String baseUrl)
    {
        try
        {
            final String projectId = URLDecoder.decode(projectIdString, UTF_8.displayName());
            GitlabConnection connection = getConnection(baseUrl);

            List<GitlabRelease> releases = gitlabApi.getReleases(connection, projectId);

            List<StringPair> resources = releases.stream()
                                                 .map(p -> new StringPair(p.getTagName(), p.getName()))
                                                 .collect(Collectors.toList());

            GenericEntity<List<StringPair>> entity = new GenericEntity<List<StringPair>>(resources)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fectching issues from gitlab", e);
            return Response.serverError().status(500).build();
        }
    }

    /**
     * A blank text lists the first DEFAULT_RECORD_COUNT projects; otherwise GitLab's project
     * search is used. Each result becomes a name/id/namespaced-name triple.
     */
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectsByName(@QueryParam("text") final String text,
                                      @QueryParam("baseUrl") final String baseUrl)
    {
        try
        {
            GitlabConnection gitlabConnection = getConnection(baseUrl);
            List<AnnotatedNameValuePair> resourceProjects = new ArrayList<>();

            if (StringUtils.isBlank(gitlabConnection.getUrl()) || StringUtils.isBlank(gitlabConnection.getApiKey()))
            {
                throw new RuntimeException("GitLab is not configured");
            }

            // Both calls need the configured URL and key checked just above.
            List<GitlabProject> projects = StringUtils.isBlank(text) ?
                                           gitlabApi.getProjects(gitlabConnection, DEFAULT_RECORD_COUNT, false) :
                                           gitlabApi.searchProjects(gitlabConnection, text);

            resourceProjects = projects.stream()
                                       .map(p -> new AnnotatedNameValuePair(p.getName(),
                                                                            p.getId().intValue(),
                                                                            p.getNameWithNamespace()))
                                       .collect(Collectors.toList());

            GenericEntity<List<AnnotatedNameValuePair>> entity = new GenericEntity<List<AnnotatedNameValuePair>>(resourceProjects)
            {
            };
            return Response.ok(entity).build();
        } catch (GitLabApiException e)
        {
            log.error("error on fetching projects from gitlab", e);
            return Response.serverError().entity(e.getCause().getMessage()).status(500).build();
        } catch (Exception e)
        {
            log.error("error on fetching projects from gitlab", e);
            return Response.serverError().entity(e.getMessage()).status(500).build();
        }
    }
}
