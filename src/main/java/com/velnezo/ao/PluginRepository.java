/*
 * Generic storage contract for plugin entities, addressed by numeric id, key or tag, with paged
 * reads through limit and offset. The @Transactional annotation on the interface marks its methods
 * for Active Objects transactions.
 */
package com.velnezo.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.velnezo.ao.entity.PluginEntity;

import java.util.List;

@Transactional
public interface PluginRepository<T extends PluginEntity> {

    String getEntityType();

    T save(T entity);

    T get(int id);

    T delete(int id);

    List<T> getAll();

    List<T> getAll(int limit, int offset);

    int deleteAll();

    List<T> deleteByTag(String tag);

    List<T> getByTag(String tag);

    List<T> getByTag(String tag, int limit, int offset);

    List<T> getByTagLike(String tag, int limit, int offset);

    int count(String tag);

    T getByKey(String key);

    T deleteByKey(String key);

    int count();
}
