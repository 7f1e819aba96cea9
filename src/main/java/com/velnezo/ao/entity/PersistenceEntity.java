/*
 * Common accessor shape the table entities share: a numeric ID plus type, tag, key and content
 * strings.
 */
package com.velnezo.ao.entity;

public interface PersistenceEntity {

    int getID();

    String getType();

    void setType(String type);

    String getTag();

    void setTag(String tag);

    String getKey();

    void setKey(String key);

    String getContent();

    void setContent(String content);

}
