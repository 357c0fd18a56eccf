package cern.nxcals.common.utils;

import java.time.Instant;

/**
 * Conversions between instants and nanoseconds since the epoch.
 */
public final class TimeUtils {

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private TimeUtils() {
    }

    public static Instant getInstantFromNanos(long nanos) {
        // Floor division keeps the nano part in 0..999999999, e.g. -1 ns gives second -1 and nano
        // 999999999.
        return Instant.ofEpochSecond(Math.floorDiv(nanos, NANOS_PER_SECOND), Math.floorMod(nanos, NANOS_PER_SECOND));
    }

    /**
     * @throws ArithmeticException if the instant does not fit in a long of nanoseconds
     */
    public static long getNanosFromInstant(Instant instant) {
        return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), NANOS_PER_SECOND), instant.getNano());
    }
}
