/*
 * Shows a bottom sheet for one goods item. The image (through Glide), the name and a currency
 * heading such as "价格（CNY）" are set at once, then the sheet opens and /calendar/goods_details is
 * requested with the goods code. Each entry of the reply's data.sizes adds one size and price row.
 * The view and dialog are built once per PriceCheck and reused on every call.
 */
package com.example.tanhuos.ui.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.utils.ToolUtil
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

// The price-check sheet: a goods' image and name, and its price for each size from the server.
class PriceCheck(private val activity: Activity) {
    private val view = LayoutInflater.from(activity).inflate(R.layout.price_check_dialog, null, false)
    private val price_check_img = view.findViewById<ImageView>(R.id.price_check_img)
    private val price_check_name = view.findViewById<TextView>(R.id.price_check_name)
    private val price_check_currency = view.findViewById<TextView>(R.id.price_check_currency)
    private val price_check_list = view.findViewById<LinearLayout>(R.id.price_check_list)
    private val dialog = DialogPlus.newDialog(activity)
        .setContentHolder(ViewHolder(view))
        .setGravity(Gravity.BOTTOM)
        .setPadding(ToolUtil.dip2px(16f), ToolUtil.dip2px(16f), ToolUtil.dip2px(16f), ToolUtil.dip2px(16f))
        .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
        .setContentBackgroundResource(R.color.transparent)
        .create()

    // price is the caller's own price for the goods; every caller passes 0, so it is not shown.
    fun showPriceDialog(imgUrl: String?, name: String?, goodsCode: String?, price: Double, currency: String) {
        Glide.with(activity).load(imgUrl).into(price_check_img)
        price_check_name.text = name
        price_check_currency.text = "价格（$currency）"
        // Clears the previous goods' rows, since the same list view is reused for each call.
        price_check_list.removeAllViews()
        // The sheet opens before the request, so it shows no size rows until the reply arrives.
        dialog.show()
        HttpHelps.get().getJsonObject("/calendar/goods_details", hashMapOf("goods_code" to goodsCode)).success {
            // Expects data.sizes to be an array of objects whose size and price read as strings; a
            // missing key gives null from get, and the following call then throws inside this
            // callback.
            for (item in it["data"].asJsonObject.get("sizes").asJsonArray) {
                // Rows are added in the order of the array.
                val row = LayoutInflater.from(activity).inflate(R.layout.price_check_item, price_check_list, false)
                row.findViewById<TextView>(R.id.price_check_size).text = item.asJsonObject.get("size").asString
                row.findViewById<TextView>(R.id.price_check_price).text = item.asJsonObject.get("price").asString
                price_check_list.addView(row)
            }
        }
    }
}
