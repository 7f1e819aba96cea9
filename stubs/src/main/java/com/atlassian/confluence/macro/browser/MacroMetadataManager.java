// Stand-in for Confluence's MacroMetadataManager: the macros and parameters the installed plug-ins declare.
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.macro.browser.beans.MacroParameter;

import java.util.Map;
import java.util.Set;

public interface MacroMetadataManager {

    Set<MacroMetadata> getAllMacroMetadata();

    Map<String, MacroParameter> getParameters(String macroName);
}
