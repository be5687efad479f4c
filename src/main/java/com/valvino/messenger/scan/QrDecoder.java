package com.valvino.messenger.scan;

import F3.q_2;

import G3.E_2;
import G3.o_2;

import androidx.camera.core.n;

import g3.a_2;
import g3.c_2;
import g3.e_2;
import g3.h_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class QrDecoder {
   public static final String decode(n image) {
      return decodeImage(image);
   }

   private static final String decodeImage(n image) {
      LumaFrame luma = toLuma(image);
      // Uses the whole frame as crop area, without horizontal mirroring.
      g3.j_2 source = new g3.j_2(luma.getBytes(), luma.getWidth(), luma.getHeight(), 0, 0, luma.getWidth(), luma.getHeight(), false);
      c_2 bitmap = new c_2(new k3.k_2(source));
      h_2 reader = new h_2();
      // Restricting to QR codes with try-harder trades speed for catching smaller or skewed codes.
      reader.d(E_2.j(q_2.a(e_2.POSSIBLE_FORMATS, o_2.d(a_2.QR_CODE)), q_2.a(e_2.TRY_HARDER, Boolean.TRUE)));

      String text;
      try {
         text = reader.c(bitmap).f();
      } catch (g3.i_2 e) {
         text = null;
      } finally {
         reader.reset();
      }

      return text;
   }

   private static final byte[] rotate90(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Clockwise 90: source (x, y) goes to row x, column height-1-y of a height-wide image,
            // so a 4x2 frame becomes 2x4.
            rotated[x * height + (height - 1 - y)] = luma[y * width + x];
         }
      }

      return rotated;
   }

   private static final byte[] rotate270(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Counter-clockwise 90: source (x, y) goes to row width-1-x, column y; output width is
            // height.
            rotated[(width - 1 - x) * height + y] = luma[y * width + x];
         }
      }

      return rotated;
   }

   private static final byte[] rotate180(final byte[] luma, final int width, final int height) {
      byte[] rotated = new byte[luma.length];

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Both axes flipped, so the size stays the same.
            rotated[(height - 1 - y) * width + (width - 1 - x)] = luma[y * width + x];
         }
      }

      return rotated;
   }

   private static final LumaFrame toLuma(n image) {
      n.a_2 plane = image.q()[0];
      ByteBuffer buffer = plane.c();
      U3.l_2.e(buffer, "getBuffer(...)");
      ((Buffer) buffer).rewind();
      int rowStride = plane.a();
      int pixelStride = plane.b();
      int width = image.b();
      int height = image.a();
      // Only the Y plane is copied, packed tightly to width bytes per row and dropping the row
      // stride padding.
      byte[] luma = new byte[width * height];
      int index = 0;

      for(int row = 0; row < height; ++row) {
         int rowStart = row * rowStride;

         for(int col = 0; col < width; ++col) {
            int pos = col * pixelStride + rowStart;
            // Bytes past the buffer limit, as on a short last row, read as 0 instead of throwing.
            luma[index++] = pos < buffer.limit() ? buffer.get(pos) : (byte) 0;
         }
      }

      // Rotates upright so the decoder sees the scene as displayed; 90 and 270 swap width and
      // height.
      int rotation = image.i().c();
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
