/*
 * Reads and writes two global plugin settings, stored as strings: whether private URLs are
 * resolved, and the global line limit. Each getter writes its default the first time the value is
 * missing, so later reads find it stored. GithubService reads both on every request.
 */
package com.raldaro.confluence.macro.github;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

@Named
public class SettingsService {

    private static final String RESOLVE_PRIVATE_URLS_KEY = "resolve-private-urls";
    private static final String GLOBAL_LIMIT_LINES_KEY = "global-limit-lines";

    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public SettingsService(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public boolean getResolvePrivateUrls() {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Object value = pluginSettings.get(RESOLVE_PRIVATE_URLS_KEY);
        if (value == null) {
            // A missing value defaults to true and is saved, so the first read turns private URL
            // resolution on.
            setResolvePrivateUrls(true);
            return true;
        }
        // Boolean.parseBoolean gives true only for "true" in any case, so any other stored text
        // reads as false.
        return Boolean.parseBoolean((String) value);
    }

    public void setResolvePrivateUrls(boolean resolvePrivateUrls) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put(RESOLVE_PRIVATE_URLS_KEY, Boolean.toString(resolvePrivateUrls));
    }


    public String getGlobalLimitLines() {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String value = (String) pluginSettings.get(GLOBAL_LIMIT_LINES_KEY);
        // An empty value is treated like a missing one and replaced by "0", which GithubService
        // reads as no line limit.
        if (StringUtils.isEmpty(value)) {
            setGlobalLimitLines("0");
            return "0";
        }
        return value;
    }


    /**
     * The text is stored as given and is not checked here; GithubService validates it against the
     * lines format when it is used.
     */
    public void setGlobalLimitLines(String lines) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put(GLOBAL_LIMIT_LINES_KEY, lines);
    }
}
