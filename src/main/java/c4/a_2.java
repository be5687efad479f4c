package c4;

/**
 * The duration form that c_2 packs: the raw value is the count shifted left by one, its low bit
 * telling the unit (1: milliseconds, 0: nanoseconds).
 */
public final class a_2 {
   private a_2() {}

   public static final long b(long rawValue) {
      return rawValue;
   }
}
