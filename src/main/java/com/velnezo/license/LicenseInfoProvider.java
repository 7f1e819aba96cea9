/*
 * Gathers the plugin license's properties into an insertion-ordered map from label to value. When
 * no license is installed the map holds only the plugin key; otherwise each license property is
 * added in a fixed order and the plugin key comes last. Null values are stored as the text
 * Undefined, and some properties are read through reflection so that a method missing from
 * PluginLicense at runtime also yields Undefined instead of an error.
 */
package com.velnezo.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Collects the details of the plugin's {@link PluginLicense} */
@Component
@Slf4j
public class LicenseInfoProvider {

  /**
   * Labels used as keys in the map from getLicenseInfo; the map's order follows the order of the
   * addValue calls, not the order of these constants.
   */
  public static final String DESCRIPTION = "Description";
  public static final String PARTNER = "Partner";
  public static final String ACTIVE = "Active";
  public static final String DATA_CENTER = "Data Center";
  public static final String EVALUATION = "Evaluation";
  public static final String SUBSCRIPTION = "Subscription";
  public static final String UNLIMITED_EDITION = "Unlimited Edition";
  public static final String VALID = "Valid";
  public static final String AUTO_RENEWAL = "Auto Renewal";
  public static final String SERVER_ID = "Server Id";
  public static final String PLUGIN_NAME = "Plugin Name";
  public static final String ORGANIZATION = "Organization";
  public static final String LICENSE_TYPE_DESCRIPTION_KEY = "License Type Description Key";
  public static final String LICENSE_VERSION = "License Version";
  public static final String LICENSE_TYPE = "License Type";
  public static final String EXPIRY_DATE = "Expiry Date";
  public static final String CREATION_DATE = "Creation Date";
  public static final String TIME_BEFORE_EXPIRY = "Time before Expiry";
  public static final String MAXIMUM_NUMBER_OF_USERS = "Maximum Number of Users";
  public static final String EDITION = "Edition";
  public static final String ERROR = "Error";
  private final PluginLicenseManager pluginLicenseManager;

  @Autowired
  public LicenseInfoProvider(@ComponentImport PluginLicenseManager pluginLicenseManager) {
    this.pluginLicenseManager = pluginLicenseManager;
  }

  public Map<String, Object> getLicenseInfo() {
    Map<String, Object> properties = new LinkedHashMap<>();
    // License fields are read only when the Option is defined; the next line fetches the license
    // again rather than reusing this call's result.
    if (pluginLicenseManager.getLicense().isDefined()) {
      PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
      addValue(properties, DESCRIPTION, pluginLicense.getDescription());
      addValue(properties, PARTNER, pluginLicense.getPartner());
      // Active, Data Center, Unlimited Edition, Auto Renewal and License Type Description Key go
      // through getMethodSafe, so each method is looked up by name on every call.
      addValue(properties, ACTIVE, getMethodSafe(pluginLicense, "isActive"));
      addValue(properties, DATA_CENTER, getMethodSafe(pluginLicense, "isDataCenter"));
      addValue(properties, EVALUATION, pluginLicense.isEvaluation());
      addValue(properties, SUBSCRIPTION, pluginLicense.isSubscription());
      addValue(properties, UNLIMITED_EDITION, getMethodSafe(pluginLicense, "isUnlimitedEdition"));
      addValue(properties, VALID, pluginLicense.isValid());
      addValue(properties, AUTO_RENEWAL, getMethodSafe(pluginLicense, "isAutoRenewal"));
      addValue(properties, SERVER_ID, pluginLicense.getServerId());
      addValue(properties, PLUGIN_NAME, pluginLicense.getPluginName());
      addValue(properties, ORGANIZATION, pluginLicense.getOrganization());
      addValue(properties, LICENSE_TYPE_DESCRIPTION_KEY, getMethodSafe(pluginLicense, "getLicenseTypeDescriptionKey"));
      addValue(properties, LICENSE_VERSION, pluginLicense.getLicenseVersion());
      addValue(properties, LICENSE_TYPE, pluginLicense.getLicenseType());
      // An absent expiry date or duration becomes null here and so shows as Undefined.
      addValue(properties, EXPIRY_DATE, pluginLicense.getExpiryZonedDate().orElse(null));
      addValue(properties, CREATION_DATE, pluginLicense.getCreationZonedDate());
      addValue(properties, TIME_BEFORE_EXPIRY, pluginLicense.getDurationBeforeExpiry().orElse(null));
      addValue(properties, MAXIMUM_NUMBER_OF_USERS, pluginLicense.getMaximumNumberOfUsers());
      // The casts give the null fallback a type for getOrElse, so an undefined edition or error is
      // stored as Undefined.
      addValue(properties, EDITION, pluginLicense.getEdition().getOrElse((Integer) null));
      addValue(properties, ERROR, pluginLicense.getError().getOrElse((LicenseError) null));
    }
    // Added whether or not a license exists, so an unlicensed plugin still reports its key.
    addValue(properties, "Plugin Key", pluginLicenseManager.getPluginKey());
    return properties;
  }

  private void addValue(Map<String, Object> properties, String key, Object value) {
    // Only null is replaced; false, zero and empty strings are stored as they are, so an
    // evaluation flag of false stays false.
    value = value == null ? "Undefined" : value;
    properties.put(key, value);
  }

  /**
   * Looks up a public no-argument method of PluginLicense by name and invokes it. An Option result
   * is unwrapped to its value, or to null when undefined; any other result is returned as is. Any
   * exception, such as NoSuchMethodException when the method is absent, is logged as a warning and
   * gives null, as does a null license.
   */
  private Object getMethodSafe(PluginLicense pluginLicense, String methodName) {
    if (pluginLicense != null) {
      try {
        Method method = PluginLicense.class.getMethod(methodName);
        Object result = method.invoke(pluginLicense);
        if (!(result instanceof Option)) {
          return result;
        }
        Option option = (Option) result;
        return option.isDefined() ? option.get() : null;
      } catch (Exception e) {
        log.warn("License method {} is not found", methodName);
      }
    }
    return null;
  }

  public String getPluginKey() {
    return pluginLicenseManager.getPluginKey();
  }

}
