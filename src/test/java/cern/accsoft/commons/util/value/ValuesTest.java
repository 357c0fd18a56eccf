/*
 * Covers the value helpers: length, center and containment for double and long Guava ranges,
 * including empty and unbounded ones; the holder of a value, an exception or nothing; and a pair
 * that survives Java serialization and equals a plain Pair with the same members.
 */
package cern.accsoft.commons.util.value;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Range;

class ValuesTest {

    @Test
    void rangesGiveLengthAndCenter() {
        // Length is the upper minus the lower endpoint whatever the bound types, so [2,6) gives
        // 4.0.
        assertThat(Ranges.DoubleRanges.getLength(Range.closedOpen(2.0, 6.0))).isEqualTo(4.0);
        // The center is the midpoint of the endpoints: (2 + 6) / 2 = 4.0.
        assertThat(Ranges.DoubleRanges.getCenter(Range.closed(2.0, 6.0))).isEqualTo(4.0);
        assertThat(Ranges.DoubleRanges.contains(Range.closed(2.0, 6.0), 6.0)).isTrue();
        // Long ranges also use the endpoint difference, so [1,4] gives 3 and not the 4 integers it
        // holds; its center 2.5 is returned as a double.
        assertThat(Ranges.LongRanges.getLength(Range.closed(1L, 4L))).isEqualTo(3L);
        assertThat(Ranges.LongRanges.getCenter(Range.closed(1L, 4L))).isEqualTo(2.5);
    }

    @Test
    void infiniteAndEmptyRanges() {
        assertThat(Ranges.DoubleRanges.getLength(Ranges.DoubleRanges.EMPTY_RANGE)).isZero();
        assertThat(Ranges.DoubleRanges.contains(Ranges.DoubleRanges.EMPTY_RANGE, 0.0)).isFalse();
        // (5,5] is an empty Guava range, so its length is zero.
        assertThat(Ranges.LongRanges.getLength(Range.openClosed(5L, 5L))).isZero();
        // A range with no upper or no lower bound has no finite length and is refused with
        // IllegalArgumentException.
        assertThatThrownBy(() -> Ranges.DoubleRanges.getLength(Range.atLeast(1.0)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("infinite length");
        assertThatThrownBy(() -> Ranges.LongRanges.getLength(Range.atMost(1L)))
                .isInstanceOf(IllegalArgumentException.class);
        // An empty range has no center and neither does an unbounded one; both are refused.
        assertThatThrownBy(() -> Ranges.DoubleRanges.getCenter(Ranges.DoubleRanges.EMPTY_RANGE))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("no center");
        assertThatThrownBy(() -> Ranges.LongRanges.getCenter(Range.greaterThan(1L)))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void failSafeValueHoldsValueExceptionOrNothing() {
        FailSafeValue<String> value = new FailSafeValue<>("v");
        assertThat(value.containsValue()).isTrue();
        assertThat(value.containsException()).isFalse();
        assertThat(value).hasToString("v");

        IllegalStateException cause = new IllegalStateException("failed");
        FailSafeValue<String> failed = new FailSafeValue<>(cause);
        assertThat(failed.containsException()).isTrue();
        // A failed value answers getValue with null instead of rethrowing, and its toString is the
        // exception's toString.
        assertThat(failed.getValue()).isNull();
        assertThat(failed).hasToString(cause.toString());

        assertThat(FailSafeValue.emptyValue().isEmpty()).isTrue();
        // Wrapping a null value counts as empty, the same as emptyValue.
        assertThat(new FailSafeValue<String>((String) null).isEmpty()).isTrue();
        assertThat(FailSafeValue.emptyValue()).hasToString("empty");
    }

    @Test
    void serializablePairSurvivesSerializationAndServesAsKey() throws Exception {
        SerializablePair<String, Integer> pair = SerializablePair.newInstance("Example Street", 936);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(pair);
        }
        Object read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = in.readObject();
        }
        // The copy read back from the byte stream is still a SerializablePair and equals the
        // original.
        assertThat(read).isInstanceOf(SerializablePair.class).isEqualTo(pair);

        // The map is keyed by Pair, and a lookup with a plain Pair finds the entry stored under
        // the serializable one, so equals and hashCode agree across both classes.
        Map<Pair<String, Integer>, String> map = new HashMap<>();
        map.put(pair, "Some Name");
        assertThat(map).containsEntry(new Pair<>("Example Street", 936), "Some Name");
        assertThat(new Pair<>("Example Street", 937)).isNotEqualTo(pair);
        // Pairs whose members are both null compare equal.
        assertThat(new Pair<>(null, null)).isEqualTo(new Pair<>(null, null));
    }
}
