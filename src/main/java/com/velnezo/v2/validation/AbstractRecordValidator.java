/*
 * Implements record checks with Bean Validation groups: write and delete permissions validate the
 * Save group, read permission validates the Get group, and any violation is thrown as a
 * ConstraintViolationException. Subclasses supply the Validator, the current user and the tag
 * permission rule.
 */
package com.velnezo.v2.validation;

import com.velnezo.model.User;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractRecordValidator implements RecordValidator {

  @Override
  public <T> void checkWritePermissions(T target) {
    checkPermissions(target, ValidationGroups.Save.class);
  }

  @Override
  public <T> void checkReadPermissions(T target) {
    checkPermissions(target, ValidationGroups.Get.class);
  }

  protected <T> void checkPermissions(T target, Class<?> group) {
    Set<ConstraintViolation<T>> violations = getValidator().validate(target, group);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }

  @Override
  public <T> void checkDeletePermissions(T target) {
    checkWritePermissions(target);
  }

  protected abstract Validator getValidator();

  public abstract User getCurrentUser();

  @Override
  public <T> boolean hasReadPermissions(T target, User user) {
    // Returns a boolean instead of throwing, so list filtering can skip records; the user argument
    // is not used in this check.
    return getValidator().validate(target, ValidationGroups.Get.class).isEmpty();
  }

  @Override
  public <T> void validate(T target) {
    // Default-group violations come first and Save-group ones follow, all reported in one
    // exception.
    Set<ConstraintViolation<T>> violations = new LinkedHashSet<>(getValidator().validate(target));
    violations.addAll(getValidator().validate(target, ValidationGroups.Save.class));
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }

  public abstract boolean hasTagPermission(String tag, String level);
}
