/*
 * Default logic for building a version-update payload from a configuration. For each configured
 * product and plugin it fetches two versions from the implementor's AppVersionService: the latest
 * available one and the last installed-or-notified one. It adds the available version to the
 * holder when isNotificationRequired says so. Implementors supply the service and the logger.
 */
package com.velnezo.report;

import com.velnezo.model.AppVersion;
import com.velnezo.model.Product;
import com.velnezo.model.UpdateConfiguration;
import com.velnezo.model.VersionPayloadHolder;
import com.velnezo.service.impl.AppVersionService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public interface AppVersionReportExecutor<T extends UpdateConfiguration<?>> extends ScheduledReportExecutor {

    /**
     * Gets payload data according to the configuration settings
     *
     * @param configuration configuration
     * @return payload data
     */
    default VersionPayloadHolder getPayloadDataByConfiguration(T configuration) {
        VersionPayloadHolder payloadHolder = new VersionPayloadHolder();
        // The product list may be null or empty, and is then skipped. A lookup failure for one
        // product is logged and the loop goes on with the next product.
        if (CollectionUtils.isNotEmpty(configuration.getProducts())) {
            for (Product product : configuration.getProducts()) {
                try {
                    final AppVersion lastAvailableVersion = getAppVersionService().getLastAvailableProductVersion(product.name());
                    final AppVersion installedOrNotifiedVersion = getAppVersionService().getLastNotifiedOrInstalledProductVersion(product.name());

                    if (isNotificationRequired(installedOrNotifiedVersion, lastAvailableVersion, configuration.isOnlyMajorVersion())) {
                        payloadHolder.getProductVersions().add(lastAvailableVersion);
                    }
                } catch (Exception e) {
                    getLog().error(e.getMessage(), e);
                }
            }
        }
        // Plugins are handled like products, but failures are logged as warnings and the list is
        // iterated without an emptiness check.
        for (UpdateConfiguration.PluginSource pluginSource : configuration.getPlugins()) {
            try {
                final AppVersion lastAvailableVersion = getAppVersionService().getLastAvailablePluginVersion(pluginSource.getKey());
                final AppVersion installedOrNotifiedVersion = getAppVersionService().getLastNotifiedOrInstalledPluginVersion(pluginSource.getKey());

                if (isNotificationRequired(installedOrNotifiedVersion, lastAvailableVersion, configuration.isOnlyMajorVersion())) {
                    payloadHolder.getPluginVersions().add(lastAvailableVersion);
                }
            } catch (Exception e) {
                getLog().warn(e.getMessage(), e);
            }
        }
        return payloadHolder;
    }

    /**
     * Checks whether a notification is required
     *
     * @param currentVersion  installed or notified version
     * @param newVersion      available version
     * @param onlyMajorUpdate is it necessary to notify only about major updates
     * @return true if a notification is required
     */
    default boolean isNotificationRequired(AppVersion currentVersion, AppVersion newVersion, boolean onlyMajorUpdate) {
        // Order of checks: with no usable new version there is nothing to report, even when the
        // current one is also missing. A missing or blank current version with a usable new one
        // always notifies, e.g. current "" and new "2.0" gives true.
        if (newVersion == null || StringUtils.isBlank(newVersion.getVersion())) {
            // We have nothing to show
            return false;
        } else if (currentVersion == null || StringUtils.isBlank(currentVersion.getVersion())) {
            // no version has been saved yet, so show the notification
            return true;
        }

        // Notify only when the chosen comparator orders the current version strictly before the
        // new one, so equal versions give false.
        if (onlyMajorUpdate) {
            return new AppVersion.MajorVersionComparator().compare(currentVersion, newVersion) < 0;
        } else {
            return new AppVersion.MinorVersionComparator().compare(currentVersion, newVersion) < 0;
        }
    }

    Logger getLog();

    AppVersionService getAppVersionService();

}
