/*
 * Gets, deletes and saves global settings, each with a flag choosing whether permissions are
 * checked.
 */
package com.velnezo.service;

import com.velnezo.model.AbstractGlobalSettings;

public interface GlobalSettingsService<T extends AbstractGlobalSettings> {

    T get(boolean checkPermissions);

    T delete(boolean checkPermissions);

    T save(T t, boolean checkPermissions);

}
