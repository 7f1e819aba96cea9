/*
 * Checks one destination of a plugin entity against that entity's source keys and returns nothing.
 */
package com.velnezo.service;

import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.model.BaseDestination;

import java.util.List;

public interface DestinationValidator<T extends BaseDestination> {

    void validateDestination(T destination, List<String> sourceKeys, PluginEntity entity);
}
