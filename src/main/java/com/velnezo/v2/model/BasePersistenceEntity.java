/*
 * Mutable record holding an id, type, key, tag and content, with Lombok getters and setters,
 * implementing PersistenceEntity.
 */
package com.velnezo.v2.model;

import com.velnezo.ao.entity.PersistenceEntity;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class BasePersistenceEntity implements PersistenceEntity {

    private int ID;
    private String type;
    private String key;
    private String tag;
    private String content;

}
