// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
