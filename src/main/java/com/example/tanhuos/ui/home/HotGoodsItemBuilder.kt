/*
 * Builds one home-screen card from a JSON response and appends it to homeHoldView.hotView. Only
 * the first entry of data.tide_publish_plan is used. Its img_url fills a rounded image, and an
 * overlay column puts a red band with the brand and the year, season and week text at the card's
 * bottom. Tapping the card opens AllBrandActivity.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonObject

class HotGoodsItemBuilder(private val homeHoldView: HomeHoldView) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        // An empty plan array adds nothing, and each call with a non-empty array appends another
        // card.
        if (it["data"].asJsonObject["tide_publish_plan"].asJsonArray.size() > 0) {
            val one = it["data"].asJsonObject["tide_publish_plan"].asJsonArray.first().asJsonObject
            // The card is 138 by 148 dp with a 16 dp left margin, and every size is converted
            // through ToolUtil.dip2px.
            val llp = RelativeLayout.LayoutParams(ToolUtil.dip2px(homeHoldView.context, 138.0),
                    ToolUtil.dip2px(homeHoldView.context, 148.0))
            val layout = RelativeLayout(homeHoldView.context)
            llp.leftMargin = ToolUtil.dip2px(homeHoldView.context, 16.0)
            layout.layoutParams = llp
            // The click target is the whole card, and it opens the same activity whichever plan is
            // shown.
            layout.clickWithTrigger {
                homeHoldView.context.startActivity(Intent(homeHoldView.context, AllBrandActivity::class.java))
            }
            val imgParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            val imgView = PrettyImageView(homeHoldView.context)
            imgView.setRadius(ToolUtil.dip2px(homeHoldView.context, 6.0))
            imgView.layoutParams = imgParams
            // The holder's context must be a FragmentActivity, or this cast throws
            // ClassCastException.
            Glide.with(homeHoldView.context as FragmentActivity)
                    .load(one["img_url"].asString)
                    .centerCrop()
                    .into(imgView)
            layout.addView(imgView)

            // This column is added to the RelativeLayout after the image, so it fills the card and
            // draws on top of it.
            val layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            val linearLayout = LinearLayout(homeHoldView.context)
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.layoutParams = layoutParams

            val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // With weight 1, the empty top part takes the space left over, 148 − 52 = 96 dp, which
            // pushes the 52 dp band to the bottom edge.
            params.weight = 1.0f
            val topLayout = LinearLayout(homeHoldView.context)
            topLayout.orientation = LinearLayout.VERTICAL
            topLayout.layoutParams = params
            linearLayout.addView(topLayout)

            val bParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolUtil.dip2px(homeHoldView.context, 52.0))
            val bottomLayout = LinearLayout(homeHoldView.context)
            bottomLayout.orientation = LinearLayout.VERTICAL
            bottomLayout.setBackgroundResource(R.drawable.tide_item_red_bg)
            bottomLayout.layoutParams = bParams


            val cParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            cParams.topMargin = ToolUtil.dip2px(homeHoldView.context, 11.0)
            val textView = TextView(homeHoldView.context)
            textView.layoutParams = cParams
            textView.text = one["brand"].asString
            textView.textSize = 11f
            textView.setTextColor(homeHoldView.context.resources.getColor(R.color.RealWhiteColor))
            textView.setTextAppearance(homeHoldView.context, R.style.BoldText)
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            bottomLayout.addView(textView)

            val dParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            dParams.topMargin = ToolUtil.dip2px(homeHoldView.context, 2.0)
            val desTextView = TextView(homeHoldView.context)
            desTextView.layoutParams = dParams
            // Year and season are joined without a space and the week follows after one, so the
            // values "A", "B" and "C" show as "AB C".
            desTextView.text = "${one["year"].asString}${one["season"].asString} ${one["week"].asString}"
            desTextView.textSize = 10f
            desTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            desTextView.setTextColor(homeHoldView.context.resources.getColor(R.color.WhiteColor))
            bottomLayout.addView(desTextView)

            linearLayout.addView(bottomLayout)
            layout.addView(linearLayout)

            // addView appends, so cards appear in the order the calls are made.
            homeHoldView.hotView.addView(layout)
        }
    }
}
