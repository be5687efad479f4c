/*
 * Registers StegoCoreModule with React Native. getModule creates the module when asked for it by
 * name, and the info provider describes it so the runtime knows its name and class before any
 * instance exists. The name "StegoCore" is written literally in both places and must match
 * NativeStegoCoreSpec.NAME.
 */
package com.valvino.messenger.stego;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Objects;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * TurboModule package registering {@link StegoCoreModule}.
 */
public final class StegoCorePackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Each matching call constructs a new module instance, and any other name yields null.
        if (Objects.equals(name, "StegoCore")) {
            return new StegoCoreModule(reactContext);
        }
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            String name = StegoCoreModule.class.getName();
            // This builds a single-entry map with Kotlin standard library helpers. The last
            // ReactModuleInfo flag marks the module as a TurboModule, matching the spec class's
            // TurboModule interface, and the other flags are left false.
            return MapsKt.mapOf(TuplesKt.to("StegoCore",
                    new ReactModuleInfo("StegoCore", name, false, false, false, true)));
        };
    }
}
