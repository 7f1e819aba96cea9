// Stand-in for UPM's PluginLicense: the details of a plug-in licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Optional;

public interface PluginLicense {

    boolean isValid();

    boolean isActive();

    boolean isEvaluation();

    boolean isSubscription();

    String getDescription();

    String getPartner();

    String getServerId();

    String getPluginName();

    String getOrganization();

    int getLicenseVersion();

    LicenseType getLicenseType();

    ZonedDateTime getCreationZonedDate();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Optional<Duration> getDurationBeforeExpiry();

    Option<String> getSupportEntitlementNumber();

    Option<Integer> getMaximumNumberOfUsers();

    Option<Integer> getEdition();

    Option<LicenseError> getError();
}
