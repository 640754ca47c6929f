// Stands in for the Bitbucket host's PluginLicenseManager: the plug-in has no licence.
package stubs.host.service;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * No licence is installed for the plug-in, and the stand-in host has no way to install one.
 */
public class HostPluginLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
