/*
 * Reports whether the plugin has a license that carries no error. When no license is present at
 * all, the result is false.
 */
package com.raldaro.confluence.macro.github;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class LicenseManager {

    private final PluginLicenseManager licenseManager;

    @Inject
    public LicenseManager(@ComponentImport PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean validLicense() {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            // A license that is present but has an error counts as invalid.
            return !license.getError().isDefined();
        } else {
            return false;
        }
    }

}
