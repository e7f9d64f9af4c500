package ch.ixdenor.atlassian.plugins.administration.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

import lombok.Getter;

/**
 * Whether the add-on holds a valid licence, as the host's licence manager answered.
 */
public class LicenseStatus {

    @Getter
    private final boolean validLicense;

    public LicenseStatus(Option<PluginLicense> license) {
        this.validLicense = license.isDefined() && license.get().isValid();
    }
}
