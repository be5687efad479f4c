/*
 * Converts a count between kotlin.time units by way of java.util.concurrent.TimeUnit; Durations
 * calls both methods when it packs durations.
 */
package c4;

import kotlin.jvm.internal.Intrinsics;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

abstract class DurationUnits {
   /**
    * Delegates to TimeUnit.convert, which saturates at Long.MIN_VALUE and Long.MAX_VALUE rather
    * than overflowing.
    */
   public static final long convert(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
      Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
      Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
      return DurationUnitKt.toTimeUnit(targetUnit).convert(value, DurationUnitKt.toTimeUnit(sourceUnit));
   }

   /**
    * Runs the same conversion as convert; Durations calls it only where it has already checked
    * that the value fits the nanosecond range.
    */
   public static final long convertInRange(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
      Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
      Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
      return DurationUnitKt.toTimeUnit(targetUnit).convert(value, DurationUnitKt.toTimeUnit(sourceUnit));
   }
}
