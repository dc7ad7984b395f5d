package coroutines.core;

import coroutines.core.g_2;

import l4.p_2;

import m4.k_2;

/**
 * Holds only its key. Every other member hands the work to the g_2.b_2.a_2 helpers, passing this
 * element.
 */
public abstract class AbstractContextElement implements g_2.b_2 {

    private final g_2.c_2 key;

    public AbstractContextElement(g_2.c_2 key) {
        super();
        // The key is checked by k_2.e before it is stored.
        k_2.e(key, "key");
        this.key = key;
    }

    @Override
    public g_2.b_2 a(g_2.c_2 key) {
        return g_2.b_2.a_2.b(this, key);
    }

    @Override
    public g_2 e0(g_2 context) {
        return g_2.b_2.a_2.d(this, context);
    }

    @Override
    public g_2.c_2 getKey() {
        return key;
    }

    @Override
    public g_2 u(g_2.c_2 key) {
        return g_2.b_2.a_2.c(this, key);
    }

    @Override
    public Object w(Object initial, p_2 operation) {
        return g_2.b_2.a_2.a(this, initial, operation);
    }
}
