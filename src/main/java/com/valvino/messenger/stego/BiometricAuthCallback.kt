/*
 * Settles a React Native promise from a biometric prompt: success resolves true, an error rejects
 * with code E_BIO and the prompt's message.
 */
package com.valvino.messenger.stego

import androidx.biometric.BiometricPrompt
import com.facebook.react.bridge.Promise

class BiometricAuthCallback(
    private val promise: Promise,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        promise.resolve(true)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        promise.reject("E_BIO", errString.toString())
    }
}
