// Stand-in for SAL's PluginSettings: a key-value store.
package com.atlassian.sal.api.pluginsettings;

/**
 * remove is not here; SAL's PluginSettings also has remove(key).
 */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);
}
