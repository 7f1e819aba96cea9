// Stand-in for Confluence's MacroParameterType: the parameter types a macro descriptor can declare.
package com.atlassian.confluence.macro.browser.beans;

/**
 * Confluence declares more types than these four, such as SPACE_KEY and USERNAME.
 */
public enum MacroParameterType {
    STRING, BOOLEAN, INT, ENUM
}
