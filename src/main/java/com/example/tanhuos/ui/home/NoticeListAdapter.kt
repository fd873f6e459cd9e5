/*
 * Lists products split by header rows from one JsonArray, using type 1 for product rows and type 0
 * for headers. Booking state is kept apart in ecomproductMap, keyed by product id, and decides
 * each row's button. A tap asks the owning activity to flip that state through ecomproductProduct.
 * Both setters replace whole objects, and only setData redraws.
 */
package com.example.tanhuos.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class NoticeListAdapter(private val activity: MyNoticeListActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listData = JsonArray()
    /**
     * Maps a product id to an object with is_book; ids absent here count as not booked.
     */
    private var ecomproductMap = JsonObject()

    inner class ViewHold(mView: View) : RecyclerView.ViewHolder(mView) {
        val image_view: ImageView = mView.findViewById(R.id.image_view)
        val title_view: TextView = mView.findViewById(R.id.title_view)
        val channel_img: ImageView = mView.findViewById(R.id.channel_img)
        val chanel_name: TextView = mView.findViewById(R.id.chanel_name)
        val money_text: TextView = mView.findViewById(R.id.money_text)
        val date_text: TextView = mView.findViewById(R.id.date_text)
        val notice_btn: TextView = mView.findViewById(R.id.notice_btn)
    }
    inner class GroupHold(mView: View) : RecyclerView.ViewHolder(mView) {
        val time_hour: TextView = mView.findViewById(R.id.time_hour)
    }

    /**
     * Type 1 inflates a product row, anything else a header row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            ViewHold(LayoutInflater.from(activity).inflate(R.layout.spike_list_item, parent, false))
        } else {
            GroupHold(LayoutInflater.from(activity).inflate(R.layout.spike_item_group, parent, false))
        }
    }

    override fun getItemCount(): Int = listData.size()

    // A row without product_id is a header ({"class_time": …}).
    override fun getItemViewType(position: Int): Int = if (listData[position].asJsonObject.has("product_id")) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listData[position].asJsonObject
        // Header rows only show class_time.
        if (holder is GroupHold) {
            holder.time_hour.text = item["class_time"].asString
            return
        }
        val hold = holder as ViewHold
        val productId = item["product_id"].asString
        hold.title_view.text = item["product_name"].asString
        hold.chanel_name.text = item["channel_name"].asString
        hold.money_text.text = item["price"].asString
        // public_time "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-ddTHH:mm:ss" before
        // ToolUtil.timeToNow gets it.
        hold.date_text.text = "| " + ToolUtil.timeToNow(item["public_time"].asString.replace(" ", "T"))
        Glide.with(activity).load(item["product_img_url"].asString).into(hold.image_view)
        Glide.with(activity).load(item["channel_img_url"].asString).into(hold.channel_img)
        // Booked only when is_book is true: {"42": {"is_book": true}} gives the cancel label, and
        // a missing entry gives the remind label.
        val booked = ecomproductMap[productId]?.asJsonObject?.get("is_book")?.asBoolean == true
        hold.notice_btn.text = if (booked) "取消订阅" else "提醒我"
        hold.notice_btn.setTextColor(activity.getColorStateList(if (booked) R.color.TabbarColor else R.color.BlackColor))
        // Set on every bind, replacing any listener left by a recycled row; it sends the opposite
        // of the shown state.
        hold.notice_btn.clickWithTrigger {
            activity.ecomproductProduct(productId, !booked)
        }
    }

    fun setData(data: JsonArray) {
        listData = data
        notifyDataSetChanged()
    }

    fun setEcomproductMap(map: JsonObject) {
        // No redraw here; rows show the new map only after a later notify or rebind.
        ecomproductMap = map
    }
}
