/*
 * A runtime exception carrying a set of field errors. Each error is a message and field pair,
 * created either from one message for several fields or copied from a list.
 */
package com.velnezo.exception;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/**
 * Validation error with messages per field, answered as 400 BAD_REQUEST
 */
@Getter
public class DetailedException extends RuntimeException {
    /**
     * The LinkedHashSet keeps insertion order and drops duplicates. ErrorHolder's equality covers
     * both message and field, so a repeated pair is stored once.
     */
    private final Set<ErrorHolder> errors = new LinkedHashSet<>();

    /**
     * For example, ("Required", "url", "url", "name") stores two errors, url then name. With no
     * fields the set stays empty.
     */
    public DetailedException(String message, String... fields) {
        super(message);
        for (String field : fields) {
            errors.add(new ErrorHolder(message, field));
        }
    }

    public DetailedException(String message, List<ErrorHolder> errors) {
        super(message);
        // A null list throws a NullPointerException here.
        this.errors.addAll(errors);
    }

    @Data
    @AllArgsConstructor
    public static class ErrorHolder {
        private String message;
        private String field;
    }
}
