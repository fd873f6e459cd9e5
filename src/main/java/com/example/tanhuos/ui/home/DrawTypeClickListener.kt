/*
 * Toggles a draw-type filter on a HomeHoldView. Tapping an entry shows that entry's array, and
 * tapping the selected entry again restores the full drawArray.
 */
package com.example.tanhuos.ui.home

import android.widget.LinearLayout

import com.google.gson.JsonArray

class DrawTypeClickListener(private val one : MutableMap.MutableEntry<String, JsonArray>, private val homeHoldView: HomeHoldView) : (LinearLayout) -> Unit  {
    override fun invoke(it: LinearLayout) {
        // An empty key means no filter is selected.
        if (homeHoldView.key == one.key) {
            homeHoldView.key = ""
            homeHoldView.drawShowArray = homeHoldView.drawArray
            homeHoldView.setDrawTypeView()
        } else {
            homeHoldView.key = one.key
            homeHoldView.drawShowArray = one.value
            homeHoldView.setDrawTypeView()
        }
    }
}
