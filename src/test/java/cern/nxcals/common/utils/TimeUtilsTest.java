/*
 * Checks that converting between an Instant and a count of nanoseconds since the epoch is exact,
 * including one nanosecond before the epoch.
 */
package cern.nxcals.common.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void conversionIsExactToTheNanosecond() {
        Instant instant = Instant.parse("2026-12-12T10:15:30.123456789Z");
        long nanos = TimeUtils.getNanosFromInstant(instant);

        // Epoch seconds times one billion plus the 123456789 nanoseconds of the fraction.
        assertThat(nanos).isEqualTo(instant.getEpochSecond() * 1_000_000_000L + 123_456_789L);
        assertThat(TimeUtils.getInstantFromNanos(nanos)).isEqualTo(instant);
        // -1 ns is one nanosecond before the epoch, an Instant at second -1 with 999999999 nanos,
        // and converting that Instant back gives -1 again.
        assertThat(TimeUtils.getInstantFromNanos(-1)).isEqualTo(Instant.EPOCH.minusNanos(1));
        assertThat(TimeUtils.getNanosFromInstant(Instant.EPOCH.minusNanos(1))).isEqualTo(-1);
    }
}
