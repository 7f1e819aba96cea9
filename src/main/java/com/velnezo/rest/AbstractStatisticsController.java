/*
 * Base REST resource that reads, deletes and sends usage statistics through StatisticsService.
 * Each endpoint runs the subclass's permission check before touching the service.
 */
package com.velnezo.rest;

import com.velnezo.statistics.model.StatisticsMessage;
import com.velnezo.statistics.service.StatisticsService;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for managing statistics.
 * <p>
 * This provides the REST API for managing statistics
 */
@Slf4j
public abstract class AbstractStatisticsController {

    protected final StatisticsService statisticsService;

    public AbstractStatisticsController(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    @GET
    public StatisticsMessage getStatisticsMessage() {
        checkGlobalAdminPermissions();
        return statisticsService.generateMessage();
    }

    @DELETE
    public void deleteStatistics() {
        checkGlobalAdminPermissions();
        statisticsService.cleanUp();
    }

    @GET
    @Path("/send")
    public Map<String, String> sendStatistics() {
        checkGlobalAdminPermissions();
        // Both outcomes report status ok. When the service returns false, an added message says
        // that sending is disabled.
        if (statisticsService.sendStatistics()) {
            return Map.of("status", "ok");
        }
        return Map.of("status", "ok", "message", "Statistics sending is disabled");
    }

    /**
     * Returns nothing, so it can deny a request only by throwing.
     */
    protected abstract void checkGlobalAdminPermissions();
}
