// Stand-in for Android-PickerView (com.bigkoo.pickerview), which the registry does not serve.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context?, private val listener: OnOptionsSelectListener) {
    private var layoutRes = 0
    private lateinit var customListener: CustomListener

    fun setLayoutRes(res: Int, listener: CustomListener): OptionsPickerBuilder {
        layoutRes = res
        customListener = listener
        return this
    }

    // The library's listener is a Java interface, so Kotlin callers also pass a lambda on a non-null View.
    fun setLayoutRes(res: Int, listener: (View) -> Unit): OptionsPickerBuilder =
        setLayoutRes(res, object : CustomListener {
            override fun customLayout(v: View?) = listener(v!!)
        })

    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(context!!, listener, layoutRes, customListener)
}
