package cern.accsoft.commons.util.value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class holding a pair of objects containing a reference to both of them. It does not implement a
 * map nor is connected in way to it. Pair objects containing a reference to null values are
 * possible among others. The pair is returned immutable in terms of pointers (references cannot be
 * moved) but mutable concerning the objects - if they are mutable.
 * The pair can be serialised. To avoid compatibility issuses its serilised form cannot be changed, e.g. by adding member variables.
 *
 *
 * @param <E> the first type
 * @param <T> the second type
 * @deprecated Use a Pair directly instead
 */
@Deprecated
public class SerializablePair<E extends Serializable, T extends Serializable> extends Pair<E, T>
        implements Serializable {

    /**
     * Keep this value and the field layout unchanged so that pairs serialized earlier still
     * deserialize.
     */
    private static final long serialVersionUID = 1744741199577427296L;

    /**
     * Protected, so callers outside the package and subclasses get instances through newInstance.
     */
    protected SerializablePair(E first, T second) {
        super(first, second);
    }

    public static <R extends Serializable, S extends Serializable> SerializablePair<R, S> newInstance(
            R first, S second) {
        return new SerializablePair<R, S>(first, second);
    }

    /**
     * Example only: the map is declared with Pair keys, so a SerializablePair can be used wherever
     * a Pair key is expected.
     */
    public static void main(String[] args) {
        String street = "Example Street";
        Integer houseNumber = 936;

        String someName = "Some Name";

        Map<Pair<String, Integer>, String> stringIntKeyMap = new HashMap<Pair<String, Integer>, String>();
        SerializablePair<String, Integer> stringIntPair = SerializablePair.newInstance(street,
                houseNumber);
        stringIntKeyMap.put(stringIntPair, someName);
    }
}
