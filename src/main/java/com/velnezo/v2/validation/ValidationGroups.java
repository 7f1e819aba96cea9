/*
 * Marker interfaces naming the Save and Get validation groups.
 */
package com.velnezo.v2.validation;

public class ValidationGroups {

  public interface Save {

  }

  public interface Get {

  }
}
