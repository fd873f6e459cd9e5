package com.example.tanhuos.ui.view

import android.os.SystemClock
import android.view.View
import com.example.tanhuos.R

/** A click that ignores further taps on the same view within 600 ms; the time is kept under its own tag key. */
fun <T : View> T.clickWithTrigger(block: (T) -> Unit) {
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        val last = getTag(R.id.click_trigger_time) as Long?
        if (last == null || now - last >= 600) {
            setTag(R.id.click_trigger_time, now)
            block(this)
        }
    }
}
