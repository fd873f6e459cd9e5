/*
 * Gives fragments the same EventBus hookup as BaseActivity: opted-in subclasses get EventMessage
 * posts on the main thread until onDestroy, so a fragment that is only hidden keeps receiving
 * them.
 */
package com.example.tanhuos.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseFragment : Fragment() {

    // Registered in onCreate so events posted from onCreateView already reach the fragment.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, pairing with the register in onCreate.
        if (isRegisteredEventBus()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }

    open fun isRegisteredEventBus(): Boolean = false
}
