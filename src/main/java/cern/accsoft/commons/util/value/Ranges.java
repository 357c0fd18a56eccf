/*
 * Static helpers over Guava ranges, grouped by element type, for membership, length and midpoint.
 * Length and center read only the endpoints, so open and closed bounds give the same result.
 */
package cern.accsoft.commons.util.value;

import com.google.common.collect.Range;

public class Ranges {

	public static class DoubleRanges {

		/**
		 * The range (0,0] contains no values, so isEmpty is true and getLength returns 0.
		 */
		public static final Range<Double> EMPTY_RANGE = Range.openClosed(0.0, 0.0);

		public static boolean contains(Range<Double> doubleRange, double value) {
			return doubleRange.contains(value);
		}

		public static double getLength(Range<Double> doubleRange) {
			// The empty check comes first, so an empty range returns 0 before any bound test.
			if (doubleRange.isEmpty()) {
				return 0;
			} else if (!doubleRange.hasLowerBound() || !doubleRange.hasUpperBound()) {
				throw new IllegalArgumentException(doubleRange.toString() + " has infinite length");
			}

			// For example, [2,5] and (2,5) both give 3.
			return doubleRange.upperEndpoint() - doubleRange.lowerEndpoint();
		}

		public static double getCenter(Range<Double> doubleRange) {
			if (doubleRange.isEmpty() || !doubleRange.hasLowerBound() || !doubleRange.hasUpperBound()) {
				throw new IllegalArgumentException(doubleRange.toString() + " has no center");
			}

			// For example, [1,4] gives 2.5. An empty or half-unbounded range throws instead.
			return (doubleRange.upperEndpoint() + doubleRange.lowerEndpoint()) / 2.0;
		}
	}

	public static class LongRanges {

		public static boolean contains(Range<Long> longRange, long value) {
			return longRange.contains(value);
		}

		public static long getLength(Range<Long> longRange) {
			if (longRange.isEmpty()) {
				return 0;
			} else if (!longRange.hasLowerBound() || !longRange.hasUpperBound()) {
				throw new IllegalArgumentException(longRange.toString() + " has infinite length");
			}

			return longRange.upperEndpoint() - longRange.lowerEndpoint();
		}

		public static double getCenter(Range<Long> longRange) {
			if (longRange.isEmpty() || !longRange.hasLowerBound() || !longRange.hasUpperBound()) {
				throw new IllegalArgumentException(longRange.toString() + " has no center");
			}

			// Dividing by 2.0 keeps the half, so [1,4] gives 2.5 rather than 2.
			return (longRange.upperEndpoint() + longRange.lowerEndpoint()) / 2.0;
		}
	}
}
