/*
 * Shows radar goods rows in a RecyclerView, holding the ArrayList passed in and editing it in
 * place. setData fills it page by page, and setAll shows or hides the channel label on every row.
 * A row's shield tap goes to the listener from setShieldListener with the item id and true.
 * Tapping the row itself opens its link_urls through SkipUtil with type "3". Every change calls
 * notifyDataSetChanged, so all visible rows rebind.
 */
package com.example.tanhuos.ui.radar

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil

class RadarListViewAdapter(private val context: Context, private val list: ArrayList<RadarListItem>) :
    RecyclerView.Adapter<RadarListViewAdapter.ViewHolder>() {

    /**
     * When false, onBindViewHolder hides each row's channel name (radar_name); it starts true.
     */
    private var isAll = true
    /**
     * Null until setShieldListener is called, so shield taps before then do nothing.
     */
    private var shieldListener: ((String, Boolean) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radar_item_img: ImageView = view.findViewById(R.id.radar_item_img)
        val radar_item_name: TextView = view.findViewById(R.id.radar_item_name)
        val radar_item_channel: TextView = view.findViewById(R.id.radar_item_channel)
        val radar_item_time: TextView = view.findViewById(R.id.radar_item_time)
        val radar_item_price: TextView = view.findViewById(R.id.radar_item_price)
        val radar_item_shield: TextView = view.findViewById(R.id.radar_item_shield)
    }

    // Page "1" replaces the rows, later pages append
    fun setData(data: List<RadarListItem>, pageNum: String) {
        if (pageNum == "1") {
            list.clear()
        }
        list.addAll(data)
        notifyDataSetChanged()
    }

    fun setAll(all: Boolean) {
        isAll = all
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row without touching the list or isAll.
     */
    fun refreshSimulation() {
        notifyDataSetChanged()
    }

    fun setShieldListener(listener: (String, Boolean) -> Unit) {
        shieldListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.radar_list_item, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Glide ties the load to the context's lifecycle and replaces any earlier load into a
        // reused holder's ImageView.
        Glide.with(context).load(item.img_url).into(holder.radar_item_img)
        holder.radar_item_name.text = item.product_name
        holder.radar_item_channel.text = item.radar_name
        holder.radar_item_channel.visibility = if (isAll) View.VISIBLE else View.GONE
        holder.radar_item_time.text = item.time
        holder.radar_item_price.text = item.price
        // The shield always reports true with the item's id; what that means is left to the
        // listener.
        holder.radar_item_shield.clickWithTrigger {
            shieldListener?.invoke(item.id, true)
        }
        holder.itemView.clickWithTrigger {
            // The cast requires the adapter to be built with an Activity context, or a tap throws
            // ClassCastException.
            SkipUtil.skip("3", item.link_urls, context as Activity)
        }
    }
}
