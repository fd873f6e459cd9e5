// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.example.tanhuos.R

/**
 * Shows the custom layout in a Dialog. Its LinearLayout `optionspicker` holds three NumberPickers
 * `options1..options3`, one column each.
 */
class OptionsPickerView<T>(
    context: Context,
    private val listener: OnOptionsSelectListener,
    layoutRes: Int,
    customListener: CustomListener
) {
    private val dialog = Dialog(context)
    private val root = LayoutInflater.from(context).inflate(layoutRes, null)
    private val pickers = listOf(R.id.options1, R.id.options2, R.id.options3).map { root.findViewById<NumberPicker>(it) }

    init {
        customListener.customLayout(root)
        dialog.setContentView(root)
    }

    fun setNPicker(options1: List<T>, options2: List<T>, options3: List<T>) {
        listOf(options1, options2, options3).forEachIndexed { i, items ->
            pickers[i].displayedValues = null
            pickers[i].minValue = 0
            pickers[i].maxValue = items.size - 1
            pickers[i].displayedValues = items.map { it.toString() }.toTypedArray()
        }
    }

    fun setSelectOptions(option1: Int, option2: Int, option3: Int) {
        pickers[0].value = option1
        pickers[1].value = option2
        pickers[2].value = option3
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    // Reports the current positions of the three columns.
    fun returnData() = listener.onOptionsSelect(pickers[0].value, pickers[1].value, pickers[2].value, null)
}
