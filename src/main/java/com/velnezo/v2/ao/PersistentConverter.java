/*
 * Converts a model object of type T into a persistence entity K.
 */
package com.velnezo.v2.ao;

import com.velnezo.ao.entity.PersistenceEntity;

public interface PersistentConverter<K extends PersistenceEntity, T> {
    K convertToAo(final T model);
}
