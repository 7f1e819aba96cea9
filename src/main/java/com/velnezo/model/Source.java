/*
 * Serializable marker type for sources that declares no methods of its own.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

@JsonAutoDetect
public interface Source extends Serializable {
}
