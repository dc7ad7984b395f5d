package coroutines.core;

import coroutines.core.g_2;

import l4.l_2;

import m4.k_2;

/**
 * topKey is always the root of a key chain. A base key that is itself an AbstractContextKey gives
 * its own topKey.
 */
public abstract class AbstractContextKey implements g_2.c_2 {

    private final l_2 safeCast;

    private final g_2.c_2 topKey;

    public AbstractContextKey(g_2.c_2 baseKey, l_2 safeCast) {
        super();
        k_2.e(baseKey, "baseKey");
        k_2.e(safeCast, "safeCast");
        this.safeCast = safeCast;
        this.topKey = baseKey instanceof AbstractContextKey ?
                ((AbstractContextKey) baseKey).topKey : baseKey;
    }

    public final boolean isKeyOf(g_2.c_2 key) {
        k_2.e(key, "key");
        // Matches either this exact key or the shared root key.
        return key == this || topKey == key;
    }

    public final g_2.b_2 tryCast(g_2.b_2 element) {
        k_2.e(element, "element");
        return (g_2.b_2) safeCast.k(element);
    }
}
