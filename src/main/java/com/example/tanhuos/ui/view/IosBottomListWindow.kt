/*
 * Builds one bottom DialogPlus per instance around an inflated view. setItem adds a row to
 * ios_bottom_list, and both setters return this so calls chain before show. The cancel button and
 * every item dismiss the dialog, and an item also runs its own callback.
 */
package com.example.tanhuos.ui.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

// An iOS-style action sheet: a column of items and a cancel button at the bottom of the screen.
class IosBottomListWindow(private val activity: Activity) {
    private val view = LayoutInflater.from(activity).inflate(R.layout.ios_bottom_list_window, null, false)
    private val ios_bottom_list = view.findViewById<LinearLayout>(R.id.ios_bottom_list)
    private val ios_bottom_cancel = view.findViewById<TextView>(R.id.ios_bottom_cancel)
    /**
     * The dialog is created once with this view, so rows added later through setItem appear in it.
     */
    private val dialog = DialogPlus.newDialog(activity)
        .setContentHolder(ViewHolder(view))
        .setGravity(Gravity.BOTTOM)
        .setPadding(ToolUtil.dip2px(10f), ToolUtil.dip2px(10f), ToolUtil.dip2px(10f), ToolUtil.dip2px(10f))
        .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
        .setContentBackgroundResource(R.color.transparent)
        .create()

    init {
        ios_bottom_cancel.clickWithTrigger { dialog.dismiss() }
    }

    fun setItem(text: String, onClick: () -> Unit): IosBottomListWindow {
        // Inflating with the list as parent but without attaching gives the row LinearLayout
        // layout params; addView attaches it afterwards.
        val item = LayoutInflater.from(activity).inflate(R.layout.ios_bottom_list_item, ios_bottom_list, false) as TextView
        item.text = text
        item.clickWithTrigger {
            // The sheet is dismissed first, so onClick runs while it is already closing.
            dialog.dismiss()
            onClick()
        }
        // Rows appear in call order, and the same text added twice gives two rows.
        ios_bottom_list.addView(item)
        return this
    }

    /**
     * Sets only the cancel button's text; its action stays a plain dismiss.
     */
    fun setCancelButton(text: String): IosBottomListWindow {
        ios_bottom_cancel.text = text
        return this
    }

    fun show() {
        dialog.show()
    }
}
