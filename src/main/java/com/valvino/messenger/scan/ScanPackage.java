/*
 * Registers the QR camera view with React Native. Its only view manager is
 * ConnectionScanCameraManager, and it provides no native modules.
 */
package com.valvino.messenger.scan;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ScanPackage extends BaseReactPackage {
   @Override
   public List createViewManagers(ReactApplicationContext reactContext) {
      Intrinsics.checkNotNullParameter(reactContext, "reactContext");
      return CollectionsKt.listOf(new ConnectionScanCameraManager());
   }

   @Override
   public NativeModule getModule(String name, ReactApplicationContext reactContext) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(reactContext, "reactContext");
      // Returns null for every name, so no module lookup through this package ever succeeds.
      return null;
   }

   @Override
   public ReactModuleInfoProvider getReactModuleInfoProvider() {
      // Supplies an empty module-info map, matching getModule, which has nothing to offer.
      return () -> {
         return defaultConstants();
      };
   }

   private static final Map defaultConstants() {
      return MapsKt.emptyMap();
   }
}
