package com.fasterxml.jackson.module.blackbird.util;

import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Creates Supplier, Runnable and Function instances from code that may throw
 * checked exceptions; any throwable is rethrown unchanged via {@link Sneaky}.
 */
public class Unchecked {

    private Unchecked() {
        // not instantiable
        throw new RuntimeException();
    }

    public static Runnable runnable(final CheckedRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                // Catches every Throwable, including Errors. Each is rethrown as the same object,
                // except InvocationTargetException, which is unwrapped first.
                throw Sneaky.throwAnyway(e);
            }
        };
    }

    public static <T> Supplier<T> supplier(final CheckedSupplier<T> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (Throwable e) {
                throw Sneaky.throwAnyway(e);
            }
        };
    }

    public static <X, T> Function<X, T> function(final CheckedFunction<X, T> function) {
        return (input) -> {
            try {
                return function.apply(input);
            } catch (Throwable e) {
                throw Sneaky.throwAnyway(e);
            }
        };
    }

    /**
     * call() is redeclared without a throws clause, so callers of this type need no try/catch.
     */
    public interface SneakyCallable<T> extends Callable<T>{
        @Override
        T call();
    }

    /**
     * May throw any Throwable; runnable() rethrows it without the checked-exception requirement.
     */
    public interface CheckedRunnable {
        void run() throws Throwable;
    }

    /**
     * May throw any Throwable; supplier() rethrows it without the checked-exception requirement.
     */
    public interface CheckedSupplier<T> {
        T get() throws Throwable;
    }

    /**
     * May throw any Throwable; function() rethrows it without the checked-exception requirement.
     */
    public interface CheckedFunction<X, T> {
        T apply(X input) throws Throwable;
    }
}
