/*
 * Implements MagicIndicator's pager navigator as a custom View that draws circleCount dots centred
 * in its width. The pager callbacks store position and offset and invalidate, and onDraw turns
 * them into a weight per dot. setCircleCount does not remeasure, so it must be followed by
 * notifyDataSetChanged, because onMeasure reads circleCount.
 */
package com.example.tanhuos.ui.social

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.example.tanhuos.utils.ToolUtil
import net.lucode.hackware.magicindicator.abs.IPagerNavigator

// A row of dots for a ViewPager: the current page's dot is larger and darker, and the size
// moves between two dots while the pager scrolls.
class ScaleCircleNavigator(context: Context) : View(context), IPagerNavigator {
    private val minRadius = ToolUtil.dip2px(3f)
    private val maxRadius = ToolUtil.dip2px(4f)
    private val spacing = ToolUtil.dip2px(8f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var circleCount = 0
    private var position = 0
    private var offset = 0f

    fun setCircleCount(count: Int) {
        circleCount = count
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For 3 dots with a 4dp radius and 8dp spacing this is 24 + 16 = 40dp; coerceAtLeast keeps
        // zero dots at width 0 instead of minus one spacing.
        val width = circleCount * maxRadius * 2 + (circleCount - 1).coerceAtLeast(0) * spacing
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(maxRadius * 2, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val step = maxRadius * 2 + spacing
        // This is the first dot's centre. For example, a width of 100 with 3 dots, step 16 and
        // spacing 8 gives (100 - 40) / 2 + 4 = 34.
        var x = (width - (circleCount * step - spacing)) / 2f + maxRadius
        for (i in 0 until circleCount) {
            // At position 2 with offset 0.3, dot 2 gets weight 0.7 and is dark and nearly full
            // size, and dot 3 gets weight 0.3 and stays light.
            val weight = when (i) {
                position -> 1 - offset
                position + 1 -> offset
                else -> 0f
            }
            paint.color = if (weight > 0.5f) 0xFF333333.toInt() else 0xFFCCCCCC.toInt()
            canvas.drawCircle(x, height / 2f, minRadius + (maxRadius - minRadius) * weight, paint)
            x += step
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.position = position
        offset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        this.position = position
        // Resetting the offset leaves only the selected dot at full size.
        offset = 0f
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onAttachToMagicIndicator() {}

    override fun onDetachFromMagicIndicator() {}

    override fun notifyDataSetChanged() {
        requestLayout()
        invalidate()
    }
}
