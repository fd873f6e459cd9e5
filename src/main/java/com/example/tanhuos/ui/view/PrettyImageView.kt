/*
 * Provides an ImageView that clips its image to a rounded rectangle with per-corner radii and can
 * stroke a light grey border along the same shape. The setters change radii or the border width
 * and invalidate. onDraw rebuilds the path from the current view size on every draw.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PrettyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatImageView(context, attrs) {
    // Corner radii in Path order: top-left, top-right, bottom-right, bottom-left (x, y each).
    private val radii = FloatArray(8)
    private var borderWidth = 0
    private val path = Path()
    private val rect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#E5E5E5")
    }

    fun setRadius(radius: Int) {
        // Sets all four corners; a later setLeftBottomRadius or setRightBottomRadius call
        // overrides only that corner.
        radii.fill(radius.toFloat())
        invalidate()
    }

    fun setBorderWidth(width: Int) {
        borderWidth = width
        borderPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setLeftBottomRadius(radius: Int) {
        radii[6] = radius.toFloat()
        radii[7] = radius.toFloat()
        invalidate()
    }

    fun setRightBottomRadius(radius: Int) {
        radii[4] = radius.toFloat()
        radii[5] = radius.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        // The clip is scoped by save and restore, so it applies to the image only and is gone
        // before the border is drawn.
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the view; a width of 2 insets 1px on each side.
            rect.inset(borderWidth / 2f, borderWidth / 2f)
            path.reset()
            path.addRoundRect(rect, radii, Path.Direction.CW)
            canvas.drawPath(path, borderPaint)
        }
    }
}
