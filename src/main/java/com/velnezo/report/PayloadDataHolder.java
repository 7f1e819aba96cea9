package com.velnezo.report;

/**
 * This interface should be implemented in order to identify whether the payload data is empty or not
 */
public interface PayloadDataHolder {

    /**
     * Checks if payload is empty
     *
     * @return true if the payload is empty
     */
    boolean isEmpty();
}
