/*
 * Drives a per-frame callback through Choreographer. setStartAnimation(true) posts frameCallback,
 * which runs the listener and reposts itself each frame. setStartAnimation(false) clears started
 * and removes the pending callback, ending the loop.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Choreographer
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose frame listener runs on every display frame while started.
 */
open class TimerTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var frameListener: (() -> Unit)? = null
    private var started = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback still queued when stopping returns here without reposting, so the loop
            // ends.
            if (!started) return
            frameListener?.invoke()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun setFrameListener(listener: () -> Unit) {
        frameListener = listener
    }

    fun setStartAnimation(start: Boolean) {
        // Repeating the current state does nothing, so a second start never adds a second loop.
        if (start == started) return
        started = start
        // Removing first ensures at most one callback is pending.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        if (start) {
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }
}
