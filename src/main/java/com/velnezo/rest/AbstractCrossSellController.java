/*
 * Base REST resource for a cross-sell panel that lists other plugins. Subclasses supply the
 * current user key and a semicolon-separated list of plugin keys. Plugin details, and the per-user
 * choice to show or hide the panel, go through AbstractAtlassianPluginService.
 */
package com.velnezo.rest;

import com.velnezo.model.PluginInfo;
import com.velnezo.service.impl.AbstractAtlassianPluginService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows cross sell plugins
 */
@Slf4j
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public abstract class AbstractCrossSellController {

    private final AbstractAtlassianPluginService atlassianPluginService;

    public AbstractCrossSellController(AbstractAtlassianPluginService atlassianPluginService) {
        this.atlassianPluginService = atlassianPluginService;
    }

    @GET
    public List<PluginInfo> getCrossSellPlugins() {
        String userKey = getUserKey();
        List<PluginInfo> result = new ArrayList<>();
        // A null key, or a user the service says not to show the panel to, gets an empty list
        // before any plugin lookup.
        if (userKey == null || !atlassianPluginService.isDisplayForUser(userKey)) {
            // don't show panel to anonymous users or users who closed it
            return result;
        }
        try {
            String crossSell = getCrossSellValue();
            if (StringUtils.isBlank(crossSell)) {
                log.warn("Cross sell plugins are not specified");
                return result;
            }
            // Each key is looked up in parallel, e.g. "a;b" gives "a" and "b". Keys with no info
            // come back null and are dropped, and the collected list keeps the order of the keys.
            result = Arrays.stream(crossSell.split(";"))
                    .parallel()
                    .map(atlassianPluginService::getPluginInfo)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // result is assigned only after the whole stream finishes, so any failure returns the
            // empty list and logs only the message.
            log.info(e.getMessage());
        }
        return result;
    }

    /**
     * Gets the semicolon-separated cross sell plugins value
     *
     * @return cross sell plugins value or null if not specified
     */
    protected abstract String getCrossSellValue();

    /**
     * Returns current user's key
     *
     * @return current user's key
     */
    protected abstract String getUserKey();

    @GET
    @Path("/close")
    public Map<String, Boolean> closeCrossSell() {
        String userKey = getUserKey();
        // Unlike the listing, this treats a blank key as no user too. The response tells whether
        // the service was asked to close the panel.
        if (StringUtils.isNotBlank(userKey)) {
            atlassianPluginService.closeForUser(userKey);
            return Map.of("closed", true);
        }
        return Map.of("closed", false);
    }

    @GET
    @Path("/open")
    public Map<String, Boolean> openCrossSell() {
        String userKey = getUserKey();
        if (StringUtils.isNotBlank(userKey)) {
            atlassianPluginService.openForUser(userKey);
            return Map.of("opened", true);
        }
        return Map.of("opened", false);
    }
}
