/*
 * Holds one single-channel luminance image as a row-major width × height byte array, the form
 * QrDecoder hands to ZXing. Equality and hashing compare array contents rather than identity,
 * together with both dimensions.
 */
package com.valvino.messenger.scan;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

final class LumaFrame {
   private final byte[] bytes;
   private final int width;
   private final int height;

   public LumaFrame(byte[] bytes, int width, int height) {
      Intrinsics.checkNotNullParameter(bytes, "bytes");
      this.bytes = bytes;
      this.width = width;
      this.height = height;
   }

   public final byte[] getBytes() {
      return this.bytes;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getWidth() {
      return this.width;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LumaFrame)) {
         return false;
      } else {
         LumaFrame frame = (LumaFrame) other;
         if (!Arrays.equals(this.bytes, frame.bytes)) {
            return false;
         } else if (this.width != frame.width) {
            return false;
         } else {
            return this.height == frame.height;
         }
      }
   }

   @Override
   public int hashCode() {
      // Multiplier 31 over the same three parts that equals compares, so equal frames hash alike.
      return (Arrays.hashCode(this.bytes) * 31 + Integer.hashCode(this.width)) * 31 + Integer.hashCode(this.height);
   }

   @Override
   public String toString() {
      // Prints every byte, which is 921,600 values for a 1280x720 frame.
      return "Luma(bytes=" + Arrays.toString(this.bytes) + ", width=" + this.width + ", height=" + this.height + ")";
   }
}
