/*
 * Serves the REST endpoints under /config that read, save and delete GitLab configurations and
 * global settings. Every endpoint that returns a configuration passes it through hideKey, so a
 * stored API key goes back to the client only as GitLabConfigurationService.TOKEN_MASK. When the
 * client sends the mask back, save swaps in the stored key, which keeps the real token on the
 * server across a read-then-save round trip.
 */
package at.alrelin.confluence.resources;

import at.alrelin.confluence.components.ConfigurationManager;
import at.alrelin.confluence.model.GitLabConfiguration;
import at.alrelin.confluence.model.GlobalSettings;
import at.alrelin.confluence.service.GitLabConfigurationService;
import at.alrelin.confluence.service.GlobalSettingsService;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Path("/config")
@Named("configResource")
public class ConfigResource {

    private final GitLabConfigurationService configurationService;
    private final GlobalSettingsService globalSettingsService;
    private final ConfigurationManager configurationManager;

    @Inject
    public ConfigResource(
            final GitLabConfigurationService configurationService,
            final GlobalSettingsService globalSettingsService,
            final ConfigurationManager configurationManager) {
        this.configurationService = configurationService;
        this.globalSettingsService = globalSettingsService;
        this.configurationManager = configurationManager;
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public GitLabConfiguration getConfiguration(@PathParam("id") final int id) {
        // A missing id passes through hideKey unchanged, so the caller gets null back.
        return hideKey(configurationService.get(id));
    }

    @POST
    @Path("/global-settings")
    @Produces({MediaType.APPLICATION_JSON})
    public GlobalSettings saveGlobalSettings(final GlobalSettings globalSettings) {
        return globalSettingsService.save(globalSettings);
    }


    @Path("/effective")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public EffectiveSettings getEffectiveSettings() {
        // Reports the global settings together with every configuration the manager considers
        // possible, each with its key masked.
        EffectiveSettings settings = new EffectiveSettings();

        settings.setGlobalSettings(configurationManager.getGlobalSettings());
        settings.setConfigurations(configurationManager
                .getPossibleConfigurations().stream()
                .map(this::hideKey)
                .collect(Collectors.toList()));

        return settings;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public GitLabConfiguration get(@QueryParam("userKey") final String userKey) {
        // Without a user key the global configuration is looked up under its fixed tag
        final List<GitLabConfiguration> configurations = StringUtils.isBlank(userKey)
                ? configurationService.getByTag(GitLabConfiguration.ALL_SPACES, GitLabConfiguration.Level.GLOBAL.toString())
                : configurationService.getByTag(userKey, GitLabConfiguration.Level.PERSONAL.toString());

        // With no match the client gets an empty new configuration instead of null, and when
        // several match only the first is returned.
        final GitLabConfiguration result = CollectionUtils.isEmpty(configurations) ? new GitLabConfiguration() : configurations.get(0);

        return hideKey(result);
    }

    @GET
    @Path("checkSpace/{spaceKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response isSpaceAllowed(
            @PathParam("spaceKey") final String spaceKey,
            @Context final HttpServletRequest request) {

        final GlobalSettings globalSettings = configurationManager.getGlobalSettings();

        // The result is a JSON object such as {"spaceKey":"DEV","allowed":true}, computed from the
        // current global settings.
        return Response.ok().entity(Map.of("spaceKey", spaceKey,
                "allowed", globalSettings.isAllowedSpace(spaceKey))).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public GitLabConfiguration save(final GitLabConfiguration configuration) {
        // A masked key means the client kept the stored key, so keep the saved one
        if (GitLabConfigurationService.TOKEN_MASK.equals(configuration.getApiKey()) && configuration.getId() != null && configuration.getId() != 0) {
            final GitLabConfiguration existingConfiguration = configurationService.get(configuration.getId());

            if (existingConfiguration != null) {
                configuration.setApiKey(existingConfiguration.getApiKey());
            }
        }

        // The key restored above is what gets stored, and the returned copy is masked again before
        // it leaves the server.
        final GitLabConfiguration result = configurationService.save(configuration);

        return hideKey(result);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public GitLabConfiguration delete(@QueryParam("id") Integer id) {
        // Rejects a missing id before the service is called.
        if (id == null) {
            throw new IllegalArgumentException("ID is null");
        }

        return hideKey(configurationService.delete(id));
    }

    /**
     * The mask is set on the result of clone() rather than on the object passed in. Null
     * configurations and those with a blank key are returned as they are, so a client can tell "no
     * key" apart from "key stored".
     */
    public GitLabConfiguration hideKey(final GitLabConfiguration configuration) {
        GitLabConfiguration result = configuration;
        if (configuration != null && StringUtils.isNotBlank(configuration.getApiKey())) {
            result = configuration.clone();
            result.setApiKey(GitLabConfigurationService.TOKEN_MASK);
        }
        return result;
    }

    /**
     * Response bean for getEffectiveSettings. The configurations list starts empty rather than
     * null, and unknown JSON properties are ignored when reading it.
     */
    @Getter
    @Setter
    @ToString(callSuper = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect
    public static class EffectiveSettings {
        private GlobalSettings globalSettings;
        private List<GitLabConfiguration> configurations = new ArrayList<>();
    }

}
