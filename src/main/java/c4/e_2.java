package c4;

import kotlin.jvm.internal.Intrinsics;

abstract class e_2 {
   /**
    * Delegates to TimeUnit.convert, which saturates at Long.MIN_VALUE and Long.MAX_VALUE rather
    * than overflowing.
    */
   public static final long a(long value, d_2 sourceUnit, d_2 targetUnit) {
      Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
      Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
      return targetUnit.b().convert(value, sourceUnit.b());
   }

   public static final long b(long value, d_2 sourceUnit, d_2 targetUnit) {
      Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
      Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
      return targetUnit.b().convert(value, sourceUnit.b());
   }
}
