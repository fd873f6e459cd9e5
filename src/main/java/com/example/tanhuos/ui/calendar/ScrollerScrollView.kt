/*
 * A horizontal scroll view whose scrollToAmination animates to the given offset via
 * smoothScrollTo.
 */
package com.example.tanhuos.ui.calendar

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * The calendar's month strip.
 */
class ScrollerScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    fun scrollToAmination(x: Int, y: Int) {
        smoothScrollTo(x, y)
    }
}
