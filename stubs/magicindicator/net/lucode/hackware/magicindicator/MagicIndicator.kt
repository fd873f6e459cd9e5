// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), which the Maven registry does not serve.
package net.lucode.hackware.magicindicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import net.lucode.hackware.magicindicator.abs.IPagerNavigator

class MagicIndicator(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var navigator: IPagerNavigator? = null

    /**
     * Unlike the library, this stub re-attaches a navigator set twice and throws on a non-View
     * one, which the library skips.
     */
    fun setNavigator(navigator: IPagerNavigator) {
        this.navigator?.onDetachFromMagicIndicator()
        this.navigator = navigator
        removeAllViews()
        addView(navigator as View, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        navigator.onAttachToMagicIndicator()
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        navigator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    fun onPageSelected(position: Int) {
        navigator?.onPageSelected(position)
    }

    fun onPageScrollStateChanged(state: Int) {
        navigator?.onPageScrollStateChanged(state)
    }
}
