/*
 * Transactional subtype of the plugin repository for settings; it adds no methods of its own.
 */
package com.velnezo.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.velnezo.ao.entity.PluginEntity;

@Transactional
public interface PluginSettingRepository<T extends PluginEntity> extends PluginRepository<T> {
}
