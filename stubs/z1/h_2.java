/*
 * Stand-in for the immutable list that the billing calls take: o(x) gives the list of x alone.
 */
package z1;

import java.util.AbstractList;
import java.util.Objects;

public class h_2<E> extends AbstractList<E> {

    private final E element;

    private h_2(E element) {
        this.element = element;
    }

    public static <E> h_2<E> o(E element) {
        return new h_2<>(element);
    }

    @Override
    public E get(int index) {
        Objects.checkIndex(index, 1);
        return element;
    }

    @Override
    public int size() {
        return 1;
    }
}
