// Stand-in for UPM's PluginLicenseManager: the licence of this plug-in.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();

    String getPluginKey();
}
