/*
 * After the list draws its rows, dispatchDraw paints the header of the group that owns the first
 * visible row over the top edge, while showPinned is set. The header view comes from the adapter,
 * which reuses the previous one as convertView. It is only drawn, never added as a child, so it
 * takes no touches.
 */
package com.example.tanhuos.ui.calendar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.ExpandableListView

/**
 * An ExpandableListView that draws a copy of the first visible group's header pinned at its top.
 */
class CalendarListView(context: Context, attrs: AttributeSet?) : ExpandableListView(context, attrs) {
    private var pinnedHeader: View? = null
    private var showPinned = false

    fun hidePinnedHeaderView() {
        showPinned = false
        invalidate()
    }

    fun showPinnedHeaderView() {
        showPinned = true
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val adapter = expandableListAdapter ?: return
        if (!showPinned || childCount == 0) return
        val group = getPackedPositionGroup(getExpandableListPosition(firstVisiblePosition))
        // getPackedPositionGroup gives -1 when the first visible row is a list header or footer.
        if (group < 0 || group >= adapter.groupCount) return
        val header = adapter.getGroupView(group, true, pinnedHeader, this)
        pinnedHeader = header
        val height = header.layoutParams?.height ?: 0
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            if (height > 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        header.layout(0, 0, width, header.measuredHeight)
        header.draw(canvas)
    }
}
