package com.valvino.messenger.scan;

import G3.E_2;
import G3.o_2;

import Z1.a_2;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;
import java.util.Map;

public final class ScanPackage extends a_2 {
   @Override
   public List c(ReactApplicationContext reactContext) {
      U3.l_2.f(reactContext, "reactContext");
      // Registers only the camera view manager; this package exposes no native modules.
      return o_2.d(new ConnectionScanCameraManager());
   }

   @Override
   public NativeModule e(String name, ReactApplicationContext reactContext) {
      U3.l_2.f(name, "name");
      U3.l_2.f(reactContext, "reactContext");
      // No module is ever resolved by name, so every lookup returns null.
      return null;
   }

   @Override
   public w2.a_2 f() {
      return () -> {
         return defaultConstants();
      };
   }

   private static final Map defaultConstants() {
      return E_2.g();
   }
}
