// Stand-in for Confluence's MacroExecutionException: the checked exception of Macro.execute.
package com.atlassian.confluence.macro;

/**
 * Only the no-argument constructor is here; Confluence's also takes a message or a cause.
 */
public class MacroExecutionException extends Exception {
}
