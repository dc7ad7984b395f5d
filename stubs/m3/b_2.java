/*
 * Stand-in for the provider type that util.deferred.DeferredSet implements and resolves: get()
 * gives the value.
 */
package m3;

public interface b_2 {

    Object get();
}
