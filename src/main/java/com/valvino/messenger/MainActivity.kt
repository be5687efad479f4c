package com.valvino.messenger

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.valvino.messenger.presence.PresenceNotifyModule
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "ValviNoMessenger"

    /**
     * FLAG_SECURE is set before super.onCreate, so it is already on the window when the React view
     * is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep screen content out of screenshots and the recent-apps preview
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
        handleDeepLink(intent)
    }

    /**
     * Presence checks: tapping a presence notification while the activity is running delivers a new
     * intent; we flip [presenceOpenPending] from its extra or deep link.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls see this intent rather than the one the activity was launched
        // with.
        setIntent(intent)
        handleDeepLink(intent)
    }

    companion object {
        /**
         * Volatile, so the flag written here is visible to consumePresenceOpenPending if that call
         * comes from another thread.
         */
        @Volatile
        private var presenceOpenPending: Boolean = false

        private fun handleDeepLink(intent: Intent?) {
            if (intent?.getBooleanExtra(PresenceNotifyModule.EXTRA_OPEN_PRESENCE_PENDING, false) == true) {
                presenceOpenPending = true
                // The extra is removed so that handling the same intent again does not raise the
                // flag a second time.
                intent.removeExtra(PresenceNotifyModule.EXTRA_OPEN_PRESENCE_PENDING)
            }
            val data = intent?.data ?: return
            if (data.scheme != "valvino" || data.host != "presence") return
            if (data.path == "/pending" || data.path.isNullOrEmpty()) {
                presenceOpenPending = true
            }
        }

        /**
         * Read-and-clear, so it returns true once per raised flag.
         */
        fun consumePresenceOpenPending(): Boolean {
            if (!presenceOpenPending) return false
            presenceOpenPending = false
            return true
        }
    }

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
