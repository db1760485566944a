// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

public interface PluginLicense {
    Option<?> getError();
}
