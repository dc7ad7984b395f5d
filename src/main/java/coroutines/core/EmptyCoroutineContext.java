package coroutines.core;

import java.io.Serializable;

import coroutines.core.g_2;

import l4.p_2;

import m4.k_2;

/**
 * Singleton with a private constructor, so INSTANCE is the only value.
 */
public final class EmptyCoroutineContext implements g_2,
        Serializable {

    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public g_2.b_2 a(g_2.c_2 key) {
        k_2.e(key, "key");
        // No key has an element here, so the result is always null.
        return null;
    }

    @Override
    public g_2 e0(g_2 context) {
        k_2.e(context, "context");
        // Combining leaves the other context unchanged.
        return context;
    }

    @Override
    public int hashCode() {
        // The value is constant because only one instance exists.
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public g_2 u(g_2.c_2 key) {
        k_2.e(key, "key");
        return this;
    }

    @Override
    public Object w(Object initial, p_2 operation) {
        k_2.e(operation, "operation");
        // operation is never called; the fold gives back initial.
        return initial;
    }

    private EmptyCoroutineContext() {}

    private Object readResolve() {
        return INSTANCE;
    }
}
