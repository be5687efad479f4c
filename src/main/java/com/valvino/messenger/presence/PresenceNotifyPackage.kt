/*
 * Registers PresenceNotifyModule with React Native: getModule builds one only for its NAME and
 * returns null for any other name, and the info provider declares it a TurboModule that is not
 * created eagerly, not a C++ module and cannot override another.
 */
package com.valvino.messenger.presence

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** TurboModule package registering [PresenceNotifyModule]. */
class PresenceNotifyPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == PresenceNotifyModule.NAME) PresenceNotifyModule(reactContext) else null

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        mapOf(PresenceNotifyModule.NAME to
            ReactModuleInfo(PresenceNotifyModule.NAME, PresenceNotifyModule::class.java.name, false, false, false, true))
    }
}
