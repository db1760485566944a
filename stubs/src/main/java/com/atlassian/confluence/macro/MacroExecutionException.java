// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) {
        super(message);
    }
}
