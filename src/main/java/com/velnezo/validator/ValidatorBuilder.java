/*
 * Fluent rule tree that decides whether a source object passes: each builder holds named filters,
 * and-children and or-children. A Filter compares its target against a list of values under a
 * match strategy. Its chaining methods either add more filters to the same builder or start an
 * or-branch in a new child. Children keep a reference to the top builder so a chain can return to
 * it, and validate() walks the tree recursively, logging each filter's outcome.
 */
package com.velnezo.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@ToString(onlyExplicitlyIncluded = true)
@Slf4j
public class ValidatorBuilder<T> {

    @Getter
    private T source;

    @ToString.Include
    private boolean enabled = true;
    /**
     * Keyed by filter name in insertion order; reusing a name replaces the earlier filter but
     * keeps its original position.
     */
    @ToString.Include
    private Map<String, Filter<?>> filters = new LinkedHashMap<>();

    /**
     * Or-branches appear in toString; and-branches do not.
     */
    @ToString.Include
    private List<ValidatorBuilder<T>> orValidators = new ArrayList<>();
    private List<ValidatorBuilder<T>> andValidators = new ArrayList<>();
    /**
     * The top builder points at itself, and children made by or() and and() inherit this
     * reference, so every node in a tree shares one root.
     */
    private ValidatorBuilder<T> root = this;

    public ValidatorBuilder(T source) {
        this.source = source;
    }

    private ValidatorBuilder(T source, ValidatorBuilder<T> root) {
        this.source = source;
        this.root = root;
    }

    public ValidatorBuilder<T> enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public <K> Filter<K> target(String filterName, K target) {
        // Non-nullable: a null target does not pass automatically and still goes through value
        // matching.
        Filter<K> filter = new Filter(filterName, target, false);
        filters.put(filterName, filter);
        return filter;
    }

    public <K> Filter<K> nullableTarget(String filterName, K target) {
        Filter<K> filter = new Filter(filterName, target, true);
        filters.put(filterName, filter);
        return filter;
    }

    public ValidatorBuilder<T> or() {
        ValidatorBuilder<T> validatorBuilder = new ValidatorBuilder<>(source, root);
        orValidators.add(validatorBuilder);
        return validatorBuilder;
    }

    public ValidatorBuilder<T> and() {
        ValidatorBuilder<T> validatorBuilder = new ValidatorBuilder<>(source, root);
        andValidators.add(validatorBuilder);
        return validatorBuilder;
    }

    public boolean validate() {
        boolean result = enabled;
        result = result && filters.entrySet().stream().allMatch(entry -> {
            boolean validation = entry.getValue().validate();
            log.info("\"{}\" validation is {}: {}", entry.getKey(), validation, entry.getValue());
            return validation;
        });

        // && binds tighter than ||, so this reads as (enabled and all filters and all
        // and-branches) or any or-branch; e.g. a disabled builder with one passing or-child
        // returns true.
        result = result && andValidators.stream().allMatch(validationBuilder -> validationBuilder.validate())
                || orValidators.stream().anyMatch(validationBuilder -> validationBuilder.validate());

        if (!result) {
            log.info("Validation failed");
        }
        return result;
    }

    public enum MatchStrategy {ANY, ALL, NOT_IN}

    /**
     * One named condition on a target value; its rules set records whether a null target is
     * allowed and whether values must be non-empty.
     */
    @ToString(onlyExplicitlyIncluded = true)
    public class Filter<R> {
        static final String NULL_TARGET = "NULL_TARGET";
        static final String NOT_NULL_TARGET = "NOT_NULL_TARGET";
        static final String EMPTY_VALUES = "EMPTY_VALUES";
        static final String NOT_EMPTY_VALUES = "NOT_EMPTY_VALUES";

        @ToString.Include
        private String name;
        @ToString.Include
        private R target;
        @ToString.Include
        private List<R> values;
        @Setter
        @Accessors(chain = true, fluent = true)
        private Function<List<R>, Boolean> additionalChecker;
        /**
         * Called as testFunction(value, target) for each element; the default equals throws on a
         * null element, which the catch below turns into false.
         */
        @Setter
        @Accessors(chain = true, fluent = true)
        private BiFunction<R, R, Boolean> testFunction = Object::equals;
        @ToString.Include
        @Setter
        @Accessors(chain = true, fluent = true)
        private MatchStrategy matchStrategy = MatchStrategy.ANY;
        @ToString.Include
        private Set<String> rules = new LinkedHashSet<>();
        @Setter
        @Accessors(chain = true, fluent = true)
        private String message;

        public Filter(String name, R target, boolean nullable) {
            this.name = name;
            this.target = target;
            rules.add(nullable ? NULL_TARGET : NOT_NULL_TARGET);
        }

        /**
         * Requires a non-null, non-empty list for the match to pass.
         */
        public Filter<R> values(List<R> values) {
            this.values = values;
            rules.add(NOT_EMPTY_VALUES);
            return this;
        }

        /**
         * A null or empty list passes unless values() was also called, because NOT_EMPTY_VALUES
         * then takes precedence.
         */
        public Filter<R> emptyValues(List<R> values) {
            this.values = values;
            rules.add(EMPTY_VALUES);
            return this;
        }

        public <K> Filter<K> and(String filterName, K target) {
            return ValidatorBuilder.this.target(filterName, target);
        }

        public <K> Filter<K> andNullable(String filterName, K target) {
            return ValidatorBuilder.this.nullableTarget(filterName, target);
        }

        /**
         * Starts a new or-child of the enclosing builder and returns that child's filter, so later
         * and() calls on it attach to the child.
         */
        public <K> Filter<K> or(String filterName, K target) {
            return ValidatorBuilder.this.or().target(filterName, target);
        }

        public <K> Filter<K> orNullable(String filterName, K target) {
            return ValidatorBuilder.this.or().nullableTarget(filterName, target);
        }

        public ValidatorBuilder<T> builder() {
            return ValidatorBuilder.this;
        }

        /**
         * Returns the top builder of the tree, letting a chain finish after nested or-branches.
         */
        public ValidatorBuilder<T> rootBuilder() {
            return ValidatorBuilder.this.root;
        }

        public boolean validate() {
            log.info("Start validation for: " + this);
            // Passes early when the target is null on a nullable filter, or when the additional
            // checker accepts the values list.
            boolean result = (target == null && !rules.contains(NOT_NULL_TARGET)) ||
                    (additionalChecker != null && additionalChecker.apply(values));

            try {
                if (!result) {
                    if (MatchStrategy.NOT_IN.equals(matchStrategy)) {
                        // NOT_IN passes when no value matches; e.g. target "a" with values ["b",
                        // "c"] gives true, and the non-empty rule does not apply here.
                        result = (values == null) || values.stream()
                                .noneMatch(s -> testFunction.apply(s, target));
                    } else {
                        if (rules.contains(NOT_EMPTY_VALUES)) {
                            // With ALL every value must match: target "a" with values ["a", "b"]
                            // fails under ALL but passes under ANY.
                            result = values != null &&
                                    !values.isEmpty() &&
                                    (MatchStrategy.ALL.equals(matchStrategy)
                                            ? values.stream().allMatch(s -> testFunction.apply(s, target))
                                            : values.stream().anyMatch(s -> testFunction.apply(s, target)));
                        } else {
                            result = (values == null) ||
                                    values.isEmpty() ||
                                    (MatchStrategy.ALL.equals(matchStrategy)
                                            ? values.stream().allMatch(s -> testFunction.apply(s, target))
                                            : values.stream().anyMatch(s -> testFunction.apply(s, target)));
                        }
                    }
                }
                if (!result) {
                    if (StringUtils.isNotEmpty(message)) {
                        log.warn(message);
                    } else if (MatchStrategy.NOT_IN.equals(matchStrategy)) {
                        log.info("\"{}\" is found in {}", target, values);
                    } else {
                        log.info("\"{}\" is not found in {}", target, values);
                    }
                }
            } catch (Exception e) {
                // An exception thrown while matching fails the filter instead of propagating; the
                // additional checker runs before the try, so its exceptions are not caught here.
                log.warn("error during validation <{}> in {}", target, values);
                result = false;
            }
            return result;
        }

    }
}
