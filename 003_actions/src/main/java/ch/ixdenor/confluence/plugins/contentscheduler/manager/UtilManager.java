package ch.ixdenor.confluence.plugins.contentscheduler.manager;

import ch.ixdenor.atlassian.plugins.administration.api.license.LicenseStatus;

import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Helpers shared by the screens: the licence status of the add-on.
 */
public class UtilManager {

    private final PluginLicenseManager pluginLicenseManager;

    public UtilManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Asks the licence manager on each call.
     */
    public LicenseStatus getLicenseStatus() {
        return new LicenseStatus(pluginLicenseManager.getLicense());
    }
}
