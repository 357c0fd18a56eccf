package cern.accsoft.commons.util.value;

import java.io.Serializable;
import java.util.Objects;

/**
 * Holds two objects, either of which may be null. Two pairs are equal when both their first and
 * their second objects are equal, so a pair can be used as a map key.
 *
 * @param <E> the first type
 * @param <T> the second type
 */
public class Pair<E, T> implements Serializable {

    /**
     * Changing this value makes pairs serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2786315425441386357L;

    private final E first;
    private final T second;

    public Pair(E first, T second) {
        this.first = first;
        this.second = second;
    }

    public E getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also accepts subclasses, and they are compared only on first and second.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Accepts nulls and agrees with equals. A key's hash changes if a mutable element changes
        // while the pair sits in a map.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
