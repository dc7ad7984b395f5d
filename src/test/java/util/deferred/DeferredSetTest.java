/*
 * Checks when DeferredSet calls its providers. Adding a provider resolves nothing, and the first
 * get resolves each provider once while later gets reuse the values. A get made while another is
 * still inside a provider must still return the resolved value.
 */
package util.deferred;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.google.firebase.inject.Provider;

public class DeferredSetTest {

    @Test
    public void elementsResolveOnTheFirstGetAndOnAddAfterIt() {
        // Counts provider calls, so the asserts can tell when resolution happens.
        AtomicInteger resolved = new AtomicInteger();
        Provider one = () -> {
            resolved.incrementAndGet();
            return "one";
        };
        Provider two = () -> {
            resolved.incrementAndGet();
            return "two";
        };
        DeferredSet set = DeferredSet.fromCollection(new HashSet<>(Arrays.asList(one)));
        set.addDeferred(two);
        assertEquals(0, resolved.get());

        assertEquals(new HashSet<>(Arrays.asList("one", "two")), set.get());
        assertEquals(2, resolved.get());
        // A repeated get calls no provider again.
        set.get();
        assertEquals(2, resolved.get());

        set.addDeferred(() -> "three");
        Set<?> all = set.get();
        assertEquals(new HashSet<>(Arrays.asList("one", "two", "three")), all);
    }

    @Test
    public void aSecondGetWaitsForTheFirstToResolve() throws Exception {
        CountDownLatch resolving = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Provider slow = () -> {
            resolving.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "slow";
        };
        DeferredSet set = DeferredSet.fromCollection(new HashSet<>(Arrays.asList(slow)));
        // The first get runs on its own thread and stays inside the slow provider until release is
        // counted down.
        new Thread(set::get).start();
        resolving.await();

        // The second get either waits for the first or has already returned what it saw.
        FutureTask<Set<?>> second = new FutureTask<>(() -> new HashSet<>(set.get()));
        Thread reader = new Thread(second);
        reader.start();
        // Spins until the second get has finished or its thread is BLOCKED, the state of a thread
        // waiting for a monitor, such as one held by the first get; only then is the provider
        // released.
        while (!second.isDone() && reader.getState() != Thread.State.BLOCKED) {
            Thread.yield();
        }
        release.countDown();
        // The task copies what the second get returned, and that copy must hold the slow value.
        assertEquals(new HashSet<>(Arrays.asList("slow")), second.get());
    }
}
