/*
 * Generic entity store with calls marked @Transactional for Active Objects. Entities are addressed
 * by class plus an int id, a string key or a tag, including a LIKE tag match. List, tag and count
 * calls come in plain forms and in paged limit/offset forms.
 */
package com.velnezo.v2.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface PluginRepository {
    <T> T save(T entity);

    <T> T get(int id, Class<T> tClass);

    <T> T delete(int id, Class<T> tClass);

    <T> List<T> getAll(Class<T> tClass);

    <T> List<T> getAll(int limit, int offset, Class<T> tClass);

    <T> int deleteAll(Class<T> tClass);

    <T> T getByKey(String key, Class<T> tClass);

    <T> T deleteByKey(String key, Class<T> tClass);

    <T> int deleteByTag(String tag, Class<T> tClass);

    <T> List<T> getByTag(String tag, Class<T> tClass);

    <T> List<T> getByTag(String tag, int limit, int offset, Class<T> tClass);

    <T> List<T> getByTagLike(String tag, int limit, int offset, Class<T> tClass);

    <T> int count(String tag, Class<T> tClass);

    <T> int count(Class<T> tClass);
}
