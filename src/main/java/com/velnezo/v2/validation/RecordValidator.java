/*
 * Contract for record validation, permission checks and the current user; tag permission defaults
 * to denied, which makes list queries filter each record.
 */
package com.velnezo.v2.validation;

import com.velnezo.model.User;

public interface RecordValidator {
  <T> void checkWritePermissions(T target);

  <T> void checkReadPermissions(T target);

  <T> void checkDeletePermissions(T target);

  User getCurrentUser();

  <T> boolean hasReadPermissions(T target, User user);

  <T> void validate(T target);

  default boolean hasTagPermission(String tag, String level) {
    return false;
  }
}
