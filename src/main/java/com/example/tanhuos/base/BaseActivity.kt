/*
 * Base for the app's screens. A subclass returning true from isRegisteredEventBus is registered
 * with the default EventBus from onCreate to onDestroy and receives EventMessage posts on the main
 * thread through onMessage.
 */
package com.example.tanhuos.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, pairing with the register in onCreate.
        if (isRegisteredEventBus()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun setStatusBarColor() {
        window.statusBarColor = Color.WHITE
        // ORs in the light-status-bar flag, keeping the other flags, so icons draw dark on the
        // white bar.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    // Subclasses may override without the annotation; EventBus finds this one and dispatches virtually.
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }

    open fun isRegisteredEventBus(): Boolean = false
}
