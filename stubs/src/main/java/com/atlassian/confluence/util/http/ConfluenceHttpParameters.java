// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.util.http;

/** Confluence's default outgoing HTTP timeouts, in milliseconds. */
public class ConfluenceHttpParameters {
    public int getConnectionTimeout() {
        return 10000;
    }

    public int getSocketTimeout() {
        return 10000;
    }
}
