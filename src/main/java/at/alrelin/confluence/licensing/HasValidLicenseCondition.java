/*
 * Decides whether Confluence shows a web UI element: shouldDisplay ignores the request context and
 * returns only what LicenseManager.isLicensed reports.
 */
package at.alrelin.confluence.licensing;

import at.alrelin.confluence.components.LicenseManager;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import javax.inject.Inject;
import javax.inject.Named;

@Named("hasValidLicenseCondition")
public class HasValidLicenseCondition extends BaseConfluenceCondition {

    /**
     * Set once by the constructor and read on every display check.
     */
    private LicenseManager licenseManager;

    @Inject
    public HasValidLicenseCondition(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {

        return licenseManager.isLicensed();
    }
}
