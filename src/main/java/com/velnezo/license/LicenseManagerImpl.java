/*
 * Decides whether the plugin counts as licensed: in dev mode the check is skipped and the answer
 * is always true, otherwise a license must be installed and valid.
 */
package com.velnezo.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.velnezo.util.MwfPropertyUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LicenseManagerImpl implements LicenseManager {

  private final boolean isDevMode;
  private final PluginLicenseManager pluginLicenseManager;

  @Autowired
  public LicenseManagerImpl(@ComponentImport PluginLicenseManager pluginLicenseManager, Environment environment) {
    this.pluginLicenseManager = pluginLicenseManager;
    this.isDevMode = MwfPropertyUtils.getInstance().isDevMode(environment);
  }

  @Override
  public boolean isLicensed() {
    // Starts true so the dev-mode branch reports licensed without inspecting the license.
    boolean result = true;
    String pluginKey = pluginLicenseManager.getPluginKey();
    if (isDevMode) {
      log.info("{}: License check is skipped", pluginKey);
    } else {
      Option license = pluginLicenseManager.getLicense();
      // The short-circuit means get() runs only when the Option is defined.
      result = license.isDefined() && ((PluginLicense) license.get()).isValid();
    }

    // Each call logs its outcome, at info level when licensed and at error level otherwise.
    if (result) {
      log.info("{}: Plugin licensed.", pluginKey);
    } else {
      log.error("{}: There is no valid licence", pluginKey);
    }
    return result;
  }
}
