/*
 * Exposes an Integer id, which the configuration services read to tell a create from an update.
 */
package com.velnezo.v2.model;

public interface IdModel {

    Integer getId();

    void setId(Integer id);

}
