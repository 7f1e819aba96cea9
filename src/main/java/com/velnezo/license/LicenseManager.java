package com.velnezo.license;

/**
 * Decides whether the plugin counts as licensed.
 */
public interface LicenseManager {

  /**
   * @return true if plugin is licensed, otherwise false
   */
  boolean isLicensed();
}
