package com.velnezo.v2.service;

import java.util.List;

/**
 *  Note: Service implementation is supposed to check permission to perform operations
 */
public interface ConfigurationService<T> {

    /**
     * Save object
     */
    T save(T target);

    /**
     * Get object by Id
     */
    T get(int id);

    /**
     * Get object by id and delete it
     */
    T delete(int id);

    /**
     * Get all objects
     */
    List<T> getAll();

    /**
     * Find all objects with the given tag and level
     */
    List<T> getByTag(String tag, String level);
}
