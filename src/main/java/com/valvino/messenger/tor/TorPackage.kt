/*
 * Registers TorModule with React Native: getModule makes one only for TorModule.NAME and returns
 * null for any other name.
 */
package com.valvino.messenger.tor

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** TurboModule package registering [TorModule]. */
class TorPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == TorModule.NAME) TorModule(reactContext) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The flags mark a TurboModule that is not created eagerly, not a C++ module and cannot
        // override an existing module.
        mapOf(TorModule.NAME to ReactModuleInfo(TorModule.NAME, TorModule::class.java.name, false, false, false, true))
    }
}
