/*
 * Tests a GitLab configuration sent by the client without saving it. It connects with that
 * configuration and reports the server's GitLab version. Success returns 200 with a map holding
 * "gitlab_version". Any failure returns 400 with a plain error message as the body.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.api.GitlabApi;
import at.alrelin.confluence.beans.GitLabApiException;
import at.alrelin.confluence.beans.GitlabConnection;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.service.GitLabConfigurationService;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.gitlab.api.models.GitlabVersion;

@Path("/checkconfig")
@Named("checkConfigResource")
@Slf4j
public class CheckConfigResource {

    private final GitlabApi gitlabApi;

    private final GitLabConfigurationService configurationService;

    @Inject
    public CheckConfigResource(
            final GitLabConfigurationService configurationService,
            final GitlabApi gitlabApi) {
        this.configurationService = configurationService;
        this.gitlabApi = gitlabApi;
    }

	@POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response test(final GitLabConfiguration configuration, @Context final HttpServletRequest request) {
        final Map<String, Object> responseData = new HashMap<>();
		String errorMessage = null;

        try {
            // A masked key means the client kept the stored key, so use the saved one
            if (GitLabConfigurationService.TOKEN_MASK.equals(configuration.getApiKey()) && configuration.getId() != null && configuration.getId() != 0) {
                GitLabConfiguration existingConfiguration = configurationService.get(configuration.getId());
                if (existingConfiguration != null) {
                    configuration.setApiKey(existingConfiguration.getApiKey());
                }
            }

            // Uses the fixed default timeout instead of the stored global settings, so the test
            // does not depend on saved settings.
            final GitlabConnection connection = new GitlabConnection.Builder()
                    .config(configuration, GlobalSettings.DEFAULT_TIMEOUT_IN_SECONDS)
                    .build();
            if (connection.isValid()) {
                GitlabVersion version = gitlabApi.getVersion(connection);
                responseData.put("gitlab_version", version.getVersion());
            } else {
                errorMessage = "Could not connect to Gitlab API due to invalid configuration";
                log.error(errorMessage);
            }
        } catch (GitLabApiException e) {
            // Prefers the underlying cause's message and falls back to the exception's own message
            // when the cause has none.
            errorMessage = e.getCause().getMessage();
            errorMessage =  errorMessage != null ? errorMessage : e.getMessage();
            log.error("Error while checking Gitlab connection", e);

            // A cause of UnknownHostException gets the "Unknown host." prefix placed directly
            // before the message.
            if (e.getCause() instanceof UnknownHostException) {
				errorMessage = "Unknown host." + errorMessage;
            }
		} catch (Exception e) {
			errorMessage = e.getMessage();
			log.error("Error while checking Gitlab connection", e);
        }

		// Any error path, including an invalid connection that threw nothing, sets errorMessage,
		// so a null value here means the version lookup succeeded.
		if (errorMessage != null) {
			return Response.status(Response.Status.BAD_REQUEST).entity(errorMessage).build();
		} else {
			return Response.status(Response.Status.OK).entity(responseData).build();
		}
	}

}
