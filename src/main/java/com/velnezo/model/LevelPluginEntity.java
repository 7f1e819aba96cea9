/*
 * Entity that carries a configuration level, an owning user and a source key.
 */
package com.velnezo.model;

public interface LevelPluginEntity<T extends ConfigurationLevel> {
	T getLevel();

	void setLevel(T level);
	
	void setOwner(User owner);
	
	User getOwner();
	
	void setSourceKey(String key);
	
	String getSourceKey();
}
