// Stand-in for the Atlassian Plugins PluginAccessor: finds an installed plug-in by key.
package com.atlassian.plugin;

public interface PluginAccessor {

    Plugin getPlugin(String key);
}
