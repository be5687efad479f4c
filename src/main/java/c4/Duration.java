package c4;

/**
 * The duration form that Durations packs: the raw value is the count shifted left by one, its low
 * bit telling the unit (1: milliseconds, 0: nanoseconds).
 */
public final class Duration {
   private Duration() {}

   public static final long fromRawValue(long rawValue) {
      return rawValue;
   }
}
