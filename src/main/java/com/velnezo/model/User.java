package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Product- neutral user: the product's own user object, its key and display name
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
    @JsonIgnore
    private Object user;
    private String userKey;
    private String displayName;
}
