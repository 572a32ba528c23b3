/*
 * Turns BiometricPrompt outcomes into a single result for one Capacitor plugin call: success
 * resolves with success true, and errors reject with a code the caller can branch on.
 */
package com.brinero.app

import androidx.biometric.BiometricPrompt
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

class AuthCallback(private val call: PluginCall) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        call.resolve(JSObject().put("success", true))
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Both cancel codes map to AUTH_CANCELLED and the negative button maps to USE_PIN; any
        // other error passes the platform message through with AUTH_ERROR.
        when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_CANCELED ->
                call.reject("Authentication cancelled", "AUTH_CANCELLED")
            BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                call.reject("User chose PIN", "USE_PIN")
            else ->
                call.reject(errString.toString(), "AUTH_ERROR")
        }
    }

    override fun onAuthenticationFailed() {
        // Called on a single mismatch — prompt stays open for retry; nothing to resolve yet.
    }
}
