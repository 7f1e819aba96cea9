package com.velnezo.component;

import com.velnezo.model.AbstractGlobalSettings;

/**
 *
 * @param <T> settings class to return by interface
 */
public interface GlobalSettingsManager<T extends AbstractGlobalSettings> {

    /**
     * Implementations fix T to their concrete settings subclass.
     */
    T getGlobalSettings();
}
