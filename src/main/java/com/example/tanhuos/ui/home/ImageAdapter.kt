/*
 * Shows each banner entry as an image filling the slide, scaled with FIT_CENTER so the whole
 * picture stays visible. The base adapter holds entries as Any, and they are cast back to
 * JsonElement when bound, so any other element type fails with a ClassCastException.
 */
package com.example.tanhuos.ui.home

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.youth.banner.adapter.BannerAdapter

/**
 * The SMS tool's banner: one image per /user/draw_sms entry ("img_url").
 */
class ImageAdapter(datas: List<JsonElement>) : BannerAdapter<Any, ImageAdapter.BannerViewHolder>(datas) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        return BannerViewHolder(imageView)
    }

    override fun onBindView(holder: BannerViewHolder, data: Any, position: Int, size: Int) {
        // Each entry must be a JSON object with an img_url string.
        Glide.with(holder.imageView).load((data as JsonElement).asJsonObject["img_url"].asString).into(holder.imageView)
    }

    class BannerViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
