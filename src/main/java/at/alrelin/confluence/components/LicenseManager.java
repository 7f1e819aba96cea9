/*
 * Decides whether the app may run. In development mode, read once from the velnezo.dev.mode
 * environment property, every check passes. Otherwise the installed license must exist and be
 * valid.
 */
package at.alrelin.confluence.components;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
@Named("licenseManager")
public class LicenseManager {

    private boolean isDevMode;
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager,
                   Environment environment) {
        this.pluginLicenseManager = pluginLicenseManager;
        // A missing property defaults to false, so checks are enforced unless the property is set.
        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    public boolean isLicensed() {
        boolean result = true;
        if (isDevMode) {
            log.info("Gitlab API Connector: License check is skipped");
        } else {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();
            // An undefined Option means no license is installed. The short-circuit ensures get is
            // only reached once isDefined holds.
            result = license.isDefined() && license.get().isValid();
        }
        // Logs on every call, so each check produces its own log line.
        if (result) {
            log.info("Gitlab API Connector: Plugin licensed.");
        } else {
            log.error("Gitlab API Connector: There is no valid licence");
        }
        return result;
    }
}
