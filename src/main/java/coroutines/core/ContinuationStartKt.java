package coroutines.core;

import a4.m_2;
import a4.s_2;

import e4.b_2;

import l4.p_2;

import m4.k_2;

public abstract class ContinuationStartKt {

    /**
     * Nothing runs until the one resumeWith call below starts the wrapped operation with the value
     * built from s_2.a.
     */
    public static final void startCoroutine(
            p_2 operation,
            Object receiver,
            Continuation completion) {
        k_2.e(operation, "<this>");
        k_2.e(completion, "completion");
        Continuation wrappedOperation = b_2.b(b_2.a(
                operation, receiver, completion));
        m_2.a_2 companion = m_2.n;
        s_2 unit = s_2.a;
        wrappedOperation.resumeWith(m_2.a(unit));
    }
}
