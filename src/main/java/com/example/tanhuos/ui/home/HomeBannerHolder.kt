package com.example.tanhuos.ui.home

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter

/**
 * The home banner: one image per item ("img_url"). Taps reach the Banner's OnBannerListener.
 */
class HomeBannerHolder : BannerAdapter<JsonObject, HomeBannerHolder.BannerViewHolder>(ArrayList()) {
    private var pager: RecyclerView? = null

    fun setDataBanners(list: ArrayList<JsonObject>) {
        setDatas(list)
        // The banner was set up while empty: start on the first item, not on the loop's copy of the last.
        (pager?.parent?.parent as? Banner<*, *>)?.run { setCurrentItem(startPosition, false).setIndicatorPageChange() }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        pager = recyclerView
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return BannerViewHolder(imageView)
    }

    override fun onBindView(holder: BannerViewHolder, data: JsonObject, position: Int, size: Int) {
        Glide.with(holder.imageView).load(data["img_url"].asString).into(holder.imageView)
    }

    class BannerViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
