/*
 * An accessibility service that ignores every event and only keeps a static reference to itself
 * between connection and unbind or destroy, which getInstance hands out.
 */
package com.example.tanhuos

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class AutoBuyService : AccessibilityService() {

    companion object {
        private var instance: AutoBuyService? = null

        // Non-null while the user has the service switched on in the accessibility settings
        fun getInstance(): AutoBuyService? {
            return instance
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Set only here, so getInstance stays null until the system has bound the service.
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared in both onUnbind and onDestroy so that neither path leaves an old service in the
        // slot.
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}
