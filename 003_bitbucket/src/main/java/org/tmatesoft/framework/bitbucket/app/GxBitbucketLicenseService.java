/*
 * Decides whether the app counts as licensed. A Bitbucket instance on a testing license passes
 * when a system property under the app's properties namespace enables that shortcut. Otherwise the
 * add-on license from the plugin license manager must exist and report no error. The properties
 * namespace from GxBitbucketAppInfo sets the property name.
 */
package org.tmatesoft.framework.bitbucket.app;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.api.bitbucket.BitbucketServerLicense;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.framework.license.GxLicenseService;

@Component
public class GxBitbucketLicenseService implements GxLicenseService {
  private final GxBitbucketAppInfo appInfo;
  private final PluginLicenseManager pluginLicenseManager;
  private final LicenseService licenseService;

  @Autowired
  public GxBitbucketLicenseService(GxBitbucketAppInfo appInfo,
                                   @ComponentImport LicenseService licenseService,
                                   @ComponentImport PluginLicenseManager pluginLicenseManager) {
    this.appInfo = appInfo;
    this.pluginLicenseManager = pluginLicenseManager;
    this.licenseService = licenseService;
  }

  @Override
  public boolean hasLicense() {
    // The instance license is only used for the testing-license shortcut; it may be null, which
    // isTestingLicense treats as not testing.
    BitbucketServerLicense stashLicense = licenseService.get();
    if (isConsiderTestingLicense() && isTestingLicense(stashLicense)) {
      return true;
    }

    // getOrElse(null) turns an absent license into null, so the next line rejects both a missing
    // license and one whose error is defined.
    PluginLicense license = pluginLicenseManager.getLicense().getOrElse((PluginLicense) null);
    return license != null && !license.getError().isDefined();
  }

  private boolean isConsiderTestingLicense() {
    // The property name is namespace plus suffix, e.g. tmatesoft.considerTestingLicense. An unset
    // property disables the shortcut. Any value except false or off (case ignored), such as true
    // or yes, enables it.
    String value = System.getProperty(appInfo.getPropertiesNamespace() + ".considerTestingLicense", null);
    return value != null && !"false".equalsIgnoreCase(value) && !"off".equalsIgnoreCase(value);
  }

  private boolean isTestingLicense(ProductLicense stashLicense) {
    return stashLicense != null && stashLicense.getLicenseType() == LicenseType.TESTING;
  }
}
