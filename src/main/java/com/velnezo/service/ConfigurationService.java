/*
 * Declares save, get, delete and lookup by tag or key for plugin entities. Each call takes a flag
 * that chooses whether permission checks run, named by the two constants below.
 */
package com.velnezo.service;

import com.velnezo.ao.entity.PluginEntity;

import java.util.List;

public interface ConfigurationService<T extends PluginEntity> {

    boolean DO_NOT_CHECK_PERMISSIONS = false;
    boolean CHECK_PERMISSIONS = true;

    T save(T data, boolean checkPermissions);

    T get(int id, boolean checkPermissions);

    T delete(int id, boolean checkPermissions);

    List<T> getAll(boolean checkPermissions);

    List<T> getByTag(String tag, boolean checkPermissions);

    T getByKey(String key, boolean checkPermissions);

}
