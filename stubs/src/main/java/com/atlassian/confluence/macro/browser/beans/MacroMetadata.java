// Stand-in for Confluence's MacroMetadata: one macro of a plug-in with its parameters.
package com.atlassian.confluence.macro.browser.beans;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MacroMetadata {

    private final String pluginKey;
    private final String macroName;
    private final List<MacroParameter> parameters;
}
