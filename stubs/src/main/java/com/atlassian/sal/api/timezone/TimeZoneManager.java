// Stand-in for SAL's TimeZoneManager: the host's default time zone.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {

    TimeZone getDefaultTimeZone();
}
