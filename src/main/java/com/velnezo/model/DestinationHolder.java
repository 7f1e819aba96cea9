/*
 * Exposes destinations, an enabled flag and a name; getDestination gives the first destination, or
 * null when the list is null or empty.
 */
package com.velnezo.model;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public interface DestinationHolder<T extends BaseDestination> {
    List<T> getDestinations();

    default T getDestination() {
        if (CollectionUtils.isEmpty(getDestinations())) {
            return null;
        }
        return getDestinations().get(0);
    }

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getName();
}
