/*
 * Collects validator builders, one per source object, and sorts them into passed and failed lists
 * each time it is queried. Every query method reruns validation and clears both lists first, so
 * results follow the builders' current state and nothing is cached between calls.
 */
package com.velnezo.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CompositeValidator<T> {

  private List<ValidatorBuilder> allValidators = new ArrayList<>();
  private List<ValidatorBuilder<T>> failedValidators = new ArrayList<>();
  private List<ValidatorBuilder<T>> passedValidators = new ArrayList<>();

  /**
   * The builder is registered before it is returned, so filters added to it later still take part
   * in validation.
   */
  public ValidatorBuilder<T> getValidatorBuilder(T source) {
    ValidatorBuilder<T> validatorBuilder = createValidatorBuilder(source);
    allValidators.add(validatorBuilder);
    return validatorBuilder;
  }

  protected ValidatorBuilder<T> createValidatorBuilder(T source) {
    return new ValidatorBuilder<>(source);
  }

  protected boolean validate() {
    failedValidators.clear();
    passedValidators.clear();
    allValidators.forEach(validatorBuilder -> {
      if (validatorBuilder.validate()) {
        passedValidators.add(validatorBuilder);
      } else {
        failedValidators.add(validatorBuilder);
      }
    });

    passedValidators.forEach(validatorBuilder -> log.info("Succeeded validation: " + validatorBuilder));
    failedValidators.forEach(validatorBuilder -> log.info("Failed validation: " + validatorBuilder));
    return !passedValidators.isEmpty();
  }

  public boolean any() {
    validate();
    return !passedValidators.isEmpty();
  }

  /**
   * With no registered builders, all() returns true while any() returns false.
   */
  public boolean all() {
    validate();
    return failedValidators.isEmpty();
  }

  /**
   * Sources come back in registration order.
   */
  public List<T> getPassed() {
    validate();
    return passedValidators.stream()
        .map(ValidatorBuilder::getSource)
        .collect(Collectors.toList());
  }

  public List<T> getFailed() {
    validate();
    return failedValidators.stream()
        .map(ValidatorBuilder::getSource)
        .collect(Collectors.toList());
  }

}
