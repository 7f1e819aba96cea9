/*
 * Runtime-retained type annotation carrying one required string; @Inherited lets subclasses of an
 * annotated class report it too.
 */
package com.velnezo.ao.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@Inherited
public @interface EntityType {

    String value();
}
