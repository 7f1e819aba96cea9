/*
 * Contract exposing a string report time, an enabled toggle, a Delivery and a name.
 */
package com.velnezo.ao.entity;

import com.velnezo.model.Delivery;

public interface ScheduledEntity {

    String getReportTime();

    boolean isEnabled();
    void setEnabled(boolean status);

    Delivery getDelivery();

    String getName();
}
