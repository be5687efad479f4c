/*
 * Carries a scan result or failure from CameraPreviewView to React as an event with a
 * caller-chosen name and payload map.
 */
package com.valvino.messenger.scan;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

import kotlin.jvm.internal.Intrinsics;

final class ScanEvent extends Event<ScanEvent> {
   private final String scanEventName;
   private final WritableMap payload;

   public ScanEvent(int surfaceId, int viewTag, String scanEventName, WritableMap payload) {
      super(surfaceId, viewTag);
      Intrinsics.checkNotNullParameter(scanEventName, "scanEventName");
      Intrinsics.checkNotNullParameter(payload, "payload");
      this.scanEventName = scanEventName;
      this.payload = payload;
   }

   @Override
   public boolean canCoalesce() {
      // Events are never merged, so consecutive codes or failure reasons are each delivered.
      return false;
   }

   @Override
   protected WritableMap getEventData() {
      return this.payload;
   }

   @Override
   public String getEventName() {
      return this.scanEventName;
   }
}
