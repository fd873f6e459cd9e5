/*
 * Renders a JSON array as a vertical list where each row's content is built in code at bind time
 * rather than from a row layout. refreshAdpter swaps the whole array and redraws every row.
 * onBindViewHolder empties the recycled container and then picks a shape by whether the row has an
 * "array" key. Both shapes end in goodsView, which inflates one card and adds a tappable line per
 * (label, channel) pair. The card's image, name and price come from the goods object, while each
 * tap reads link_urls from its own channel object.
 */
package com.qiyou.kotlin_1

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The city's products. A {"array":[…]} row lists the urgent entries; every other row is a product
 * with its channels. A tap on a channel opens its first link.
 */
class HomeAdpter(private val context: AppCompatActivity) : RecyclerView.Adapter<HomeAdpter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until refreshAdpter runs; it keeps the reference it is
     * given.
     */
    private var data = JsonArray()

    fun refreshAdpter(array: JsonArray) {
        data = array
        // Nothing is diffed, so every bound row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size()

    /**
     * Every row uses one view type: a bare container with match-parent width and wrap-content
     * height, filled only in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = data[position].asJsonObject
        // Holders are reused, so a previous row's cards must go first or they would pile up under
        // the new ones.
        holder.layout.removeAllViews()
        if (row.has("array")) {
            val title = TextView(context)
            title.text = "紧急发售"
            title.textSize = 15f
            title.setTextColor(context.getColor(R.color.RedColor))
            holder.layout.addView(title)
            row["array"].asJsonArray.forEach {
                val one = it.asJsonObject
                // Takes characters 5 to 15 of public_time and 11 to 15 of expire_time, which is
                // month-day plus hour:minute and hour:minute in a "yyyy-MM-dd HH:mm:ss" string;
                // either string shorter than 16 characters makes substring throw.
                val time = one["public_time"].asString.substring(5, 16) + " 至 " + one["expire_time"].asString.substring(11, 16)
                // Each entry becomes its own card and also serves as its single channel, so its
                // own link_urls drive the tap.
                holder.layout.addView(goodsView(holder.layout, one["img_url"].asString, one, listOf(time to one)))
            }
        } else {
            val channels = row["channel_infos"].asJsonArray.map {
                val channel = it.asJsonObject
                // Label is channel_name, two spaces, then the same month-day hour:minute slice as
                // above.
                channel["channel_name"].asString + "  " + channel["public_time"].asString.substring(5, 16) to channel
            }
            // first() throws when img_urls is empty.
            holder.layout.addView(goodsView(holder.layout, row["img_urls"].asJsonArray.first().asString, row, channels))
        }
    }

    private fun goodsView(parent: ViewGroup, img: String, goods: JsonObject, channels: List<Pair<String, JsonObject>>): LinearLayout {
        // attachToRoot is false: parent only supplies layout params and the caller adds the card.
        val view = LayoutInflater.from(context).inflate(R.layout.home_city_goods_item, parent, false) as LinearLayout
        Glide.with(context).load(img).into(view.findViewById<ImageView>(R.id.city_goods_img))
        view.findViewById<TextView>(R.id.city_goods_name).text = goods["name"].asString
        // For example, a currency_unit of "CNY" and a price of "1499" give "CNY 1499".
        view.findViewById<TextView>(R.id.city_goods_price).text = goods["currency_unit"].asString + " " + goods["price"].asString
        val channelsView = view.findViewById<LinearLayout>(R.id.city_goods_channels)
        channels.forEach { (text, channel) ->
            val channelView = TextView(context)
            channelView.text = text
            channelView.textSize = 12f
            // The value 4.0 goes through ToolUtil.dip2px for the top and bottom padding only.
            channelView.setPadding(0, ToolUtil.dip2px(context, 4.0), 0, ToolUtil.dip2px(context, 4.0))
            channelView.clickWithTrigger {
                val intent = Intent(context, WebViewActivity::class.java)
                // The link is read when the tap happens, and first() throws if link_urls is empty.
                intent.putExtra("url", channel["link_urls"].asJsonArray.first().asString)
                context.startActivity(intent)
            }
            channelsView.addView(channelView)
        }
        return view
    }

    /**
     * Exposes the container so binding can clear and refill it.
     */
    class ViewHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout)
}
