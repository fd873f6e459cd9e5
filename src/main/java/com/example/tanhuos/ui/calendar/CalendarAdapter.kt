/*
 * Backs an ExpandableListView with a CalendarData list, where each element is a map whose first
 * key names the day and whose first value is that day's JsonArray of products. setData replaces
 * the whole list and redraws. Header and product views are inflated once and then reused through
 * convertView.
 */
package com.example.tanhuos.ui.calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.model.CalendarData
import com.google.gson.JsonObject

/**
 * One group per day (its header shows the date), the day's products as its children.
 */
class CalendarAdapter(private val context: AppCompatActivity) : BaseExpandableListAdapter() {
    private var data = CalendarData()

    fun setData(data: CalendarData) {
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * Only each map's first entry is read; an empty map makes first() throw
     * NoSuchElementException.
     */
    private fun day(groupPosition: Int) = data[groupPosition].keys.first()

    override fun getGroupCount(): Int = data.size

    /**
     * With [{d1: [p1, p2]}, {d2: [p3]}], group 0 has 2 children and group 1 has 1.
     */
    override fun getChildrenCount(groupPosition: Int): Int = data[groupPosition].values.first().size()

    override fun getGroup(groupPosition: Int): Any = day(groupPosition)

    override fun getChild(groupPosition: Int, childPosition: Int): JsonObject =
        data[groupPosition].values.first()[childPosition].asJsonObject

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Ids repeat across groups, which is allowed because hasStableIds is false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_group_item, parent, false)
        (view as TextView).text = day(groupPosition)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_child_item, parent, false)
        val product = getChild(groupPosition, childPosition)
        // Each product object needs product_img_url, product_name, price and public_time.
        Glide.with(context).load(product["product_img_url"].asString).into(view.findViewById<ImageView>(R.id.calendar_item_img))
        view.findViewById<TextView>(R.id.calendar_item_name).text = product["product_name"].asString
        view.findViewById<TextView>(R.id.calendar_item_price).text = "¥" + product["price"].asString
        // Keeps characters 11 to 15: from "yyyy-MM-dd HH:mm:ss" that is "HH:mm".
        view.findViewById<TextView>(R.id.calendar_item_time).text = product["public_time"].asString.substring(11, 16)
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
