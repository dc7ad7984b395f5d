package util.deferred;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import m3.b_2;

public class DeferredSetTest {

    @Test
    public void elementsResolveOnTheFirstGetAndOnAddAfterIt() {
        AtomicInteger resolved = new AtomicInteger();
        b_2 one = () -> {
            resolved.incrementAndGet();
            return "one";
        };
        b_2 two = () -> {
            resolved.incrementAndGet();
            return "two";
        };
        DeferredSet set = DeferredSet.fromCollection(new HashSet<>(Arrays.asList(one)));
        set.addDeferred(two);
        assertEquals(0, resolved.get());

        assertEquals(new HashSet<>(Arrays.asList("one", "two")), set.get());
        assertEquals(2, resolved.get());
        set.get();
        assertEquals(2, resolved.get());

        set.addDeferred(() -> "three");
        Set<?> all = set.get();
        assertEquals(new HashSet<>(Arrays.asList("one", "two", "three")), all);
    }
}
