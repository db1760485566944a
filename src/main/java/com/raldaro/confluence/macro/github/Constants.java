/*
 * Holds the plugin key and the Forge cloud app id used to identify migration targets.
 */
package com.raldaro.confluence.macro.github;

public class Constants {

    public static final String PLUGIN_KEY = "com.raldaro.confluence.macro.github.raldaro-github-macros";
    public static final String GMFC_CLOUD_APP_ID = "00000000-0000-0000-0000-000000000000";

}
