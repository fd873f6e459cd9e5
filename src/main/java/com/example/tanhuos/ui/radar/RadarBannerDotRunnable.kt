/*
 * Sets the width of the fill bar inside one banner dot from the timer's progress;
 * RadarFragment.initTimer posts it to the UI thread.
 */
package com.example.tanhuos.ui.radar

import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import com.example.tanhuos.utils.ToolUtil
import kotlin.jvm.internal.Ref

internal class RadarBannerDotRunnable(
    private val fragment: RadarFragment,
    private val item: Ref.IntRef,
    private val index: Ref.IntRef
) :
    Runnable {
    override fun run() {
        val childAt = (fragment.radar_banner_dot.getChildAt(item.element) as LinearLayout).getChildAt(0)
        childAt.layoutParams = LinearLayout.LayoutParams(
            (ToolUtil.dip2px(fragment.context!!, 47.0) * (index.element % 4000 / 4000.0)).toInt(),
            LayoutParams.MATCH_PARENT
        )
    }

}
