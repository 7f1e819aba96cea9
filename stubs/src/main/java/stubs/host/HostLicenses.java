// Stand-in for UPM's PluginLicenseManager: the plug-in has no licence unless a test sets one.
package stubs.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostLicenses implements PluginLicenseManager {

    private final String pluginKey;
    private PluginLicense license;

    public HostLicenses(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    // Only tests call this: the host itself never sets a licence.
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
