package coroutines.core;

import coroutines.core.g_2;

/**
 * Gives a context and takes the result through resumeWith.
 */
public interface Continuation {

    public g_2 getContext();

    public void resumeWith(Object result);
}
