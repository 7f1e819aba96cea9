// Stand-in for Confluence's PluginAccessor: knows only this plug-in, from its descriptor's plugin-info.
package stubs.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Date;

public class HostPluginAccessor implements PluginAccessor {

    static final String DATE_INSTALLED = "stubs.host.dateInstalled";

    private final PluginDescriptor descriptor;
    private final Date dateInstalled;
    private final Date dateEnabled = new Date();

    public HostPluginAccessor(PluginDescriptor descriptor, PluginSettingsFactory settingsFactory) {
        this.descriptor = descriptor;
        PluginSettings settings = settingsFactory.createGlobalSettings();
        if (settings.get(DATE_INSTALLED) == null) {
            settings.put(DATE_INSTALLED, String.valueOf(dateEnabled.getTime()));
        }
        dateInstalled = new Date(Long.parseLong((String) settings.get(DATE_INSTALLED)));
    }

    @Override
    public Plugin getPlugin(String key) {
        // Any key but this plug-in's gives null, whereas Confluence's accessor also finds the
        // other installed plug-ins.
        if (!descriptor.getKey().equals(key)) {
            return null;
        }
        PluginInformation information = new PluginInformation();
        information.setVersion(descriptor.getVersion());
        return new Plugin() {
            public String getName() {
                return descriptor.getName();
            }

            public Date getDateInstalled() {
                return dateInstalled;
            }

            public Date getDateEnabled() {
                return dateEnabled;
            }

            public PluginInformation getPluginInformation() {
                return information;
            }
        };
    }
}
