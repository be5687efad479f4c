/*
 * Builds packed long duration values by shifting a magnitude left one bit and tagging the low bit:
 * set for milliseconds, clear for nanoseconds, each then passed to Duration.fromRawValue. Values
 * that fit the nanosecond range are stored as nanoseconds. Larger ones fall back to milliseconds,
 * clamped to ±4611686018427387903. The public one-letter methods only delegate to the private
 * helpers, while intToDuration and longToDuration pick the encoding from the unit.
 */
package c4;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.time.DurationUnit;

public abstract class Durations {
   public static final long a(long value) {
      return g(value);
   }

   public static final long b(long value) {
      return h(value);
   }

   public static final long c(long value) {
      return i(value);
   }

   public static final long d(long value) {
      return j(value);
   }

   public static final long e(long value) {
      return k(value);
   }

   public static final long f(long value) {
      return l(value);
   }

   // low bit set: the packed value is held in milliseconds
   private static final long g(long value) {
      return Duration.fromRawValue((value << 1) + 1L);
   }

   private static final long h(long value) {
      // For millisecond input: below ±4611686018426 ms, the value times one million still fits the
      // nanosecond range, so 5 ms becomes 5,000,000 ns and packs as raw 10,000,000. Anything
      // larger is clamped and kept in milliseconds.
      return -4611686018426L <= value && value < 4611686018427L ? i(k(value)) : g(RangesKt.coerceIn(value, -4611686018427387903L, 4611686018427387903L));
   }

   // low bit clear: the packed value is held in nanoseconds
   private static final long i(long value) {
      return Duration.fromRawValue(value << 1);
   }

   private static final long j(long value) {
      // Nanosecond input outside the range is divided down to milliseconds, truncating toward
      // zero, and packed with the millisecond tag.
      return -4611686018426999999L <= value && value < 4611686018427000000L ? i(value) : g(l(value));
   }

   private static final long k(long value) {
      return value * 1000000L;
   }

   private static final long l(long value) {
      return value / 1000000L;
   }

   public static final long intToDuration(int value, DurationUnit unit) {
      Intrinsics.checkNotNullParameter(unit, "unit");
      // Units up to seconds cannot overflow an int converted to nanoseconds, so only coarser units
      // need the range check in longToDuration.
      return unit.compareTo(DurationUnit.SECONDS) <= 0 ? i(DurationUnits.convertInRange(value, unit, DurationUnit.NANOSECONDS)) : longToDuration(value, unit);
   }

   public static final long longToDuration(long value, DurationUnit unit) {
      Intrinsics.checkNotNullParameter(unit, "unit");
      DurationUnit nanos = DurationUnit.NANOSECONDS;
      // The nanosecond limit expressed in the caller's unit. Values within it are converted to
      // nanoseconds; others go through milliseconds and are clamped.
      long maxInUnit = DurationUnits.convertInRange(4611686018426999999L, nanos, unit);
      return -maxInUnit <= value && value <= maxInUnit
         ? i(DurationUnits.convertInRange(value, unit, nanos))
         : g(RangesKt.coerceIn(DurationUnits.convert(value, unit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L));
   }
}
