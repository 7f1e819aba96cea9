/*
 * Empty marker type that bounds the level type in LevelPluginEntity.
 */
package com.velnezo.model;

public interface ConfigurationLevel {


}
