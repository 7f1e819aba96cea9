// Stand-in for UPM's Option: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

public abstract class Option<A> {

    private Option() {
    }

    /**
     * A null value gives a defined Option that holds null in this stub, unlike UPM's Option, which
     * rejects null here; option(value) gives none for null.
     */
    public static <A> Option<A> some(A value) {
        return new Some<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) None.NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public abstract boolean isDefined();

    public abstract A get();

    public <B extends A> A getOrElse(B other) {
        return isDefined() ? get() : other;
    }

    public A getOrElse(Supplier<? extends A> other) {
        return isDefined() ? get() : other.get();
    }

    private static final class Some<A> extends Option<A> {

        private final A value;

        private Some(A value) {
            this.value = value;
        }

        @Override
        public boolean isDefined() {
            return true;
        }

        @Override
        public A get() {
            return value;
        }
    }

    private static final class None extends Option<Object> {

        private static final None NONE = new None();

        @Override
        public boolean isDefined() {
            return false;
        }

        @Override
        public Object get() {
            throw new NoSuchElementException("none");
        }
    }
}
