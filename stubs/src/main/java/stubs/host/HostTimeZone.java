// Stand-in for SAL's TimeZoneManager: the JVM's default time zone.
package stubs.host;

import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.TimeZone;

public class HostTimeZone implements TimeZoneManager {

    @Override
    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }
}
