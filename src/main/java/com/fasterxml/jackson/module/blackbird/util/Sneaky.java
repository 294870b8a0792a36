package com.fasterxml.jackson.module.blackbird.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Java doesn't allow you to throw a checked exception from a method that
 * doesn't declare it. A generic method {@code <E extends Throwable> void
 * throwEvadingChecks(Throwable) throws E} lets the compiler infer an
 * unchecked type for {@code E}, so any throwable can be rethrown as-is.
 * <p>
 * This class encapsulates that trick for rethrowing exceptions without
 * wrapping them.
 */
@SuppressWarnings("unchecked")
public class Sneaky {

    /**
     * Throws even when reached by reflection, so no instance can ever exist.
     */
    private Sneaky() {
        // not instantiable
        throw new RuntimeException();
    }

    /**
     * Rethrows the exception, disregarding the method's signature.
     *
     * @param throwable the exception to throw
     * @return never really returns
     */
    public static RuntimeException throwAnyway(Throwable throwable) {
        // special treatment for Interrupted
        if (throwable instanceof InterruptedException)
            // reset interrupted flag (in case something swallows it)
            Thread.currentThread().interrupt();

        // A reflective call wraps the target's exception, so it is unwrapped recursively and the
        // caller sees the target's own exception. A null cause reaches `throw null`, which raises
        // NullPointerException.
        if (throwable instanceof InvocationTargetException) {
            // unwrap so the real cause is thrown
            throw Sneaky.throwAnyway(throwable.getCause());
        } else {
            throwEvadingChecks(throwable);
            // Never reached. It only satisfies the return type, so callers can write `throw
            // Sneaky.throwAnyway(e)` and the compiler sees the branch end.
            return null;
        }
    }

    /**
     * Rethrows the given exception typed as {@code E}, which the caller's
     * inference makes unchecked.
     *
     * @param <E> fake exception type
     * @param throwable real exception to rethrow
     * @throws E the fake exception
     */
    private static <E extends Throwable> void throwEvadingChecks(Throwable throwable) throws E {
        // The cast is erased and never checked at runtime, so the same object is thrown.
        throw (E) throwable;
    }
}
