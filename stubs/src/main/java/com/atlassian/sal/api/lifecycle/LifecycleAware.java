// Stand-in for SAL's LifecycleAware: a component told when the plug-in starts and stops.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    void onStart();

    void onStop();
}
