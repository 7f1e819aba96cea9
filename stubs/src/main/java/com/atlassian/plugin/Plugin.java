// Stand-in for the Atlassian Plugins Plugin: an installed plug-in.
package com.atlassian.plugin;

import java.util.Date;

public interface Plugin {

    String getName();

    Date getDateInstalled();

    Date getDateEnabled();

    PluginInformation getPluginInformation();
}
