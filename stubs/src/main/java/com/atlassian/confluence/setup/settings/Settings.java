// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.util.http.ConfluenceHttpParameters;

public class Settings {
    private final ConfluenceHttpParameters confluenceHttpParameters = new ConfluenceHttpParameters();

    public ConfluenceHttpParameters getConfluenceHttpParameters() {
        return confluenceHttpParameters;
    }
}
