/*
 * Generic REST resource for global settings of type T. Get, save and delete go to
 * GlobalSettingsService with permission checks on, and get and save add license details to the
 * returned settings.
 */
package com.velnezo.rest;

import com.velnezo.license.LicenseInfoProvider;
import com.velnezo.model.AbstractGlobalSettings;
import com.velnezo.service.GlobalSettingsService;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;

public class AbstractGlobalSettingsController<T extends AbstractGlobalSettings> {

    protected static final boolean CHECK_PERMISSIONS = true;
    protected final GlobalSettingsService<T> globalSettingsService;
    protected final LicenseInfoProvider licenseInfoProvider;

    public AbstractGlobalSettingsController(GlobalSettingsService<T> globalSettingsService, LicenseInfoProvider licenseInfoProvider) {
        this.globalSettingsService = globalSettingsService;
        this.licenseInfoProvider = licenseInfoProvider;
    }

    @GET
    public T get() {
        final T globalSettings = globalSettingsService.get(CHECK_PERMISSIONS);
        enhanceData(globalSettings);
        return globalSettings;
    }

    @POST
    public T save(final T globalSettings) {
        // The object returned by the service, not the request body, is enhanced and sent back.
        final T enhancedGlobalSettings = globalSettingsService.save(globalSettings, CHECK_PERMISSIONS);
        enhanceData(enhancedGlobalSettings);
        return enhancedGlobalSettings;
    }

    @DELETE
    public T delete() {
        // Deleted settings are returned without license details.
        return globalSettingsService.delete(CHECK_PERMISSIONS);
    }

    /**
     * Writes three license values into the settings' license map in place, so getLicenseInfo must
     * return a non-null, mutable map. A key missing from the provider map stores null.
     */
    protected void enhanceData(final T globalSettings) {
        final Map<String, Object> properties = globalSettings.getLicenseInfo();
        final Map<String, Object> licenseInfo = licenseInfoProvider.getLicenseInfo();
        properties.put("datacenter", licenseInfo.get("Data Center"));
        properties.put("maximumUsers", licenseInfo.get("Maximum Number of Users"));
        properties.put("unlimited", licenseInfo.get("Unlimited Edition"));
    }
}
