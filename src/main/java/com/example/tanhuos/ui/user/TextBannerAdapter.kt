/*
 * Adapts banner entries for the youth banner library. The constructor parses each entry's text
 * into a JsonArray once, before any binding. onBindView then only joins those strings into a
 * single-line TextView built in code.
 */
package com.example.tanhuos.ui.user

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.youth.banner.adapter.BannerAdapter

/**
 * Members banner: each `members_banner` entry's "value" is the text of a JSON array of strings,
 * shown together as one line.
 */
class TextBannerAdapter(datas: MutableList<JsonElement>) :
    BannerAdapter<JsonArray, TextBannerAdapter.BannerViewHolder>(
        datas.map { Gson().fromJson(it.asJsonObject["value"].asString, JsonArray::class.java) }
    ) {
    // The page view is created in code and fills the banner, so no item layout is inflated.
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val banner = TextView(parent.context)
        banner.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        banner.setTextColor(parent.context.getColor(R.color.GraryHeavyColor))
        banner.textSize = 12f
        banner.maxLines = 1
        banner.gravity = Gravity.CENTER_VERTICAL
        return BannerViewHolder(banner)
    }

    override fun onBindView(holder: BannerViewHolder, data: JsonArray, position: Int, size: Int) {
        // For example, an entry parsed as ["新品","上架"] shows "新品 上架".
        holder.textView.text = data.joinToString(" ") { it.asString }
    }

    class BannerViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
