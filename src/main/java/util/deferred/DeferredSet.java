package util.deferred;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.firebase.inject.Provider;

/**
 * Elements wait unresolved in pending until the first get(). After that, addDeferred resolves each
 * new element as soon as it is added.
 */
class DeferredSet implements Provider {

    private volatile Set resolved;
    private volatile Set pending;

    DeferredSet(Collection pending) {
        resolved = null;
        this.pending = Collections.newSetFromMap(new ConcurrentHashMap());
        this.pending.addAll(pending);
    }

    /**
     * col must really be a Set, or the cast throws ClassCastException.
     */
    static DeferredSet fromCollection(Collection col) {
        return new DeferredSet((Set) col);
    }

    /**
     * resolved must already be set when this runs. Pending is dropped at the end, so this resolves
     * each element only once.
     */
    private synchronized void resolvePending() {
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            Provider elem = (Provider) it.next();
            this.resolved.add(elem.get());
        }
        this.pending = null;
    }

    synchronized void addDeferred(Provider elem) {
        Set coll;
        Object value;

        if (resolved == null) {
            coll = pending;
            value = elem;
        } else {
            coll = resolved;
            value = elem.get();
        }

        coll.add(value);
    }

    @Override
    public Set get() {
        // pending is dropped only once resolved is full, so a thread that sees it gone may read.
        if (pending != null) {
            synchronized (this) {
                if (resolved == null) {
                    resolved = Collections.newSetFromMap(new ConcurrentHashMap());
                    resolvePending();
                }
            }
        }

        return Collections.unmodifiableSet(resolved);
    }
}
