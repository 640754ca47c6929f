// Stands in for the Bitbucket host's API type com.atlassian.upm.api.util.Option.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value or none.
 */
public abstract class Option<A> {

    private Option() {
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Some<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) None.NONE;
    }

    public abstract boolean isDefined();

    public abstract A get();

    public A getOrElse(A other) {
        return isDefined() ? get() : other;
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
