// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(Throwable cause) {
        super(cause);
    }
}
