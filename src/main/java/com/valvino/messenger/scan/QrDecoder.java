/*
 * Decodes a QR code from a CameraX frame. toLuma copies the first plane into a tightly packed
 * array and rotates it by the frame's rotation degrees. decodeImage then binarises it with
 * HybridBinarizer and reads it with a MultiFormatReader limited to QR codes and set to try harder.
 * It returns the text, or null when no code is found; other ZXing exceptions propagate to the
 * caller.
 */
package com.valvino.messenger.scan;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class QrDecoder {
   public static final String decode(ImageProxy image) {
      return decodeImage(image);
   }

   private static final String decodeImage(ImageProxy image) {
      LumaFrame luma = toLuma(image);
      // The crop covers the whole frame, and false means no horizontal mirroring.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma.getBytes(), luma.getWidth(), luma.getHeight(), 0, 0, luma.getWidth(), luma.getHeight(), false);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      // A new reader per frame. The reset in finally clears its state even when decoding throws.
      MultiFormatReader reader = new MultiFormatReader();
      reader.setHints(MapsKt.mapOf(TuplesKt.to(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)), TuplesKt.to(DecodeHintType.TRY_HARDER, Boolean.TRUE)));

      String text;
      try {
         text = reader.decodeWithState(bitmap).getText();
      } catch (NotFoundException e) {
         text = null;
      } finally {
         reader.reset();
      }

      return text;
   }

   /**
    * Clockwise quarter turn: pixel (x, y) moves to row x, column height-1-y of an output that is
    * height wide. For a 3x2 input, (0,0) lands at index 1, the top right of the 2-wide result.
    */
   private static final byte[] rotate90(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            rotated[x * height + (height - 1 - y)] = luma[y * width + x];
         }
      }

      return rotated;
   }

   /**
    * Counter-clockwise quarter turn: (x, y) moves to row width-1-x, column y. For a 3x2 input,
    * (0,0) lands at index 4, the bottom left.
    */
   private static final byte[] rotate270(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            rotated[(width - 1 - x) * height + y] = luma[y * width + x];
         }
      }

      return rotated;
   }

   /**
    * Reverses both axes, so the first byte becomes the last.
    */
   private static final byte[] rotate180(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            rotated[(height - 1 - y) * width + (width - 1 - x)] = luma[y * width + x];
         }
      }

      return rotated;
   }

   private static final LumaFrame toLuma(ImageProxy image) {
      ImageProxy.PlaneProxy plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      ((Buffer) buffer).rewind();
      // Strides let rows carry padding. Example: with width 640 and row stride 704, row 2 starts
      // at byte 1408 and the 64 padding bytes of each row are skipped.
      int rowStride = plane.getRowStride();
      int pixelStride = plane.getPixelStride();
      int width = image.getWidth();
      int height = image.getHeight();
      byte[] luma = new byte[width * height];
      int index = 0;

      for(int row = 0; row < height; ++row) {
         int rowStart = row * rowStride;

         for(int col = 0; col < width; ++col) {
            int pos = col * pixelStride + rowStart;
            // Positions past the buffer limit read as 0 instead of throwing.
            luma[index++] = pos < buffer.limit() ? buffer.get(pos) : (byte) 0;
         }
      }

      // A rotation of 90 or 270 swaps width and height in the result. Any other value, including
      // 0, keeps the frame unrotated.
      int rotation = image.getImageInfo().getRotationDegrees();
      switch (rotation) {
         case 90:
            return new LumaFrame(rotate90(luma, width, height), height, width);
         case 180:
            return new LumaFrame(rotate180(luma, width, height), width, height);
         case 270:
            return new LumaFrame(rotate270(luma, width, height), height, width);
         default:
            return new LumaFrame(luma, width, height);
      }
   }
}
