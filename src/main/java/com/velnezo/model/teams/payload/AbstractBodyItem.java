/*
 * Base type whose abstract getType each subclass implements; Jackson writes it as the type
 * property and ignores unknown JSON properties.
 */
package com.velnezo.model.teams.payload;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractBodyItem {
    public abstract String getType();
}
