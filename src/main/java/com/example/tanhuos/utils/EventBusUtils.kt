/*
 * Posts an EventMessage of a code and optional data on EventBus's default bus.
 */
package com.example.tanhuos.utils

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    fun post(code: Int, data: Any? = null) {
        EventBus.getDefault().post(EventMessage(code, data))
    }
}
