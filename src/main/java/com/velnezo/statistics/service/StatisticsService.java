/*
 * Listens to entity operations, builds a statistics message, sends it, and clears collected data.
 */
package com.velnezo.statistics.service;

import com.velnezo.service.OperationListener;
import com.velnezo.statistics.model.StatisticsMessage;

public interface StatisticsService extends OperationListener {

    StatisticsMessage generateMessage();

    boolean sendStatistics();

    void cleanUp();

}
