// Stand-in for Confluence's API: only the members the plugin calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
