package com.valvino.messenger.scan;

import P2.d_2;

import com.facebook.react.bridge.WritableMap;

/**
 * Carries the emitted event name and payload for the view identified by surface id and tag.
 */
final class ScanEvent extends d_2 {
   private final String scanEventName;
   private final WritableMap payload;

   public ScanEvent(int surfaceId, int viewTag, String scanEventName, WritableMap payload) {
      super(surfaceId, viewTag);
      U3.l_2.f(scanEventName, "scanEventName");
      U3.l_2.f(payload, "payload");
      this.scanEventName = scanEventName;
      this.payload = payload;
   }

   @Override
   public boolean a() {
      // Returning false means events are never coalesced, so each scanned code is delivered.
      return false;
   }

   @Override
   protected WritableMap i() {
      return this.payload;
   }

   @Override
   public String j() {
      return this.scanEventName;
   }
}
