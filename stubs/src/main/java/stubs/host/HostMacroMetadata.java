// Stand-in for Confluence's MacroMetadataManager: the macros of this plug-in's descriptor.
package stubs.host;

import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.macro.browser.beans.MacroParameter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class HostMacroMetadata implements MacroMetadataManager {

    private final PluginDescriptor descriptor;

    public HostMacroMetadata(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Lists only the macros of this plug-in's own descriptor, unlike Confluence, which returns
     * metadata for the macros of every enabled plug-in.
     */
    @Override
    public Set<MacroMetadata> getAllMacroMetadata() {
        Set<MacroMetadata> all = new LinkedHashSet<>();
        descriptor.getMacros().values().forEach(m -> all.add(new MacroMetadata(descriptor.getKey(), m.name(), m.parameters())));
        return all;
    }

    @Override
    public Map<String, MacroParameter> getParameters(String macroName) {
        Map<String, MacroParameter> parameters = new LinkedHashMap<>();
        PluginDescriptor.Macro macro = descriptor.getMacros().get(macroName);
        if (macro != null) {
            macro.parameters().forEach(p -> parameters.put(p.getName(), p));
        }
        return parameters;
    }
}
