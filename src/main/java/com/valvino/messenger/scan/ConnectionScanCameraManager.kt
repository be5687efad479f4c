/*
 * Exposes CameraPreviewView to React Native as a native view named ConnectionScanCamera, creating
 * one per JS instance.
 */
package com.valvino.messenger.scan

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class ConnectionScanCameraManager : SimpleViewManager<CameraPreviewView>() {
    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): CameraPreviewView =
        CameraPreviewView(reactContext)

    /**
     * Maps each native direct event name to the JS prop that receives it, so topCode reaches
     * onCode.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = mapOf(
        "topCode" to mapOf("registrationName" to "onCode"),
        "topUnavailable" to mapOf("registrationName" to "onUnavailable"),
    )

    companion object {
        const val NAME = "ConnectionScanCamera"
    }
}
