// Stand-in for Confluence's MacroParameter: one declared parameter of a macro.
package com.atlassian.confluence.macro.browser.beans;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MacroParameter implements Serializable {

    private final String name;
    private final MacroParameterType type;
    private final boolean hidden;
    private final String defaultValue;
    private final List<String> enumValues;
}
