// Stand-in for UPM's LicenseType: the kind of a licence.
package com.atlassian.upm.api.license.entity;

/**
 * Only COMMERCIAL is here; UPM also has other types, such as ACADEMIC and DEVELOPER.
 */
public enum LicenseType {
    COMMERCIAL
}
