// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
