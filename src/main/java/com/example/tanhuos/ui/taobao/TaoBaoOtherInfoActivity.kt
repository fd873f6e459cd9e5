/*
 * Shows a single product passed in as a JSON string extra named "info", with the cart, quantity
 * and count controls hidden. onCreate parses the extra into the shared info field, fills the
 * image, name and price, and only then calls loadView, which reads product_name from the same
 * object. The optional price-check button opens a PriceCheck dialog. The bottom button packs the
 * shown name and price into a one-item JSON array and starts TaoBaoSkipActivity with type "4".
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.PriceCheck
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

class TaoBaoOtherInfoActivity : BaseActivity() {
    private lateinit var flowLayout : RelativeLayout
    private lateinit var priceDialog : PriceCheck
    private lateinit var taobao_info_price_check : ConstraintLayout
    /**
     * Starts as an empty object and is replaced in onCreate before loadView reads it, so loadView
     * must not run earlier.
     */
    private var info : JsonObject = JsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tao_bao_info)
        setStatusBarColor()
        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger {
            finish()
        }

        findViewById<FrameLayout>(R.id.taobao_info_cart_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.taobao_sum_layout).visibility = View.GONE
        findViewById<TextView>(R.id.taobao_info_add_cart).visibility = View.GONE
        findViewById<TextView>(R.id.taobao_info_bottom_space).visibility = View.GONE

        val taobao_info_next = findViewById<TextView>(R.id.taobao_info_next)
        taobao_info_next.text = "定时跳转"
        taobao_info_next.setTextColor(resources.getColor(R.color.RealWhiteColor))
        taobao_info_next.setBackgroundResource(R.drawable.shape_red_22dp)

        // The keys product_img_url, product_name and price are read with asString without checks,
        // so the extra must contain them with non-null values.
        info = Gson().fromJson(intent.getStringExtra("info"), JsonObject::class.java)
        val taobao_info_img = findViewById<ImageView>(R.id.taobao_info_img)
        Glide.with(this).load(info["product_img_url"].asString).into(taobao_info_img!!)
        findViewById<TextView>(R.id.taobao_info_goods_name).text = info["product_name"].asString
        // The leading "¥" added here is stripped again when the next button builds its price
        // field.
        findViewById<TextView>(R.id.taobao_info_price).text = "¥" + info["price"].asString
        findViewById<TextView>(R.id.taobao_info_num).visibility = View.INVISIBLE

        priceDialog = PriceCheck(this)
        taobao_info_price_check = findViewById(R.id.taobao_info_price_check)
        // The button shows only when goods_code exists, is not JSON null and is not empty.
        // INVISIBLE rather than GONE keeps its space in the layout.
        if (info["goods_code"]!=null && !info["goods_code"].isJsonNull && info["goods_code"].asString.isNotEmpty()){
            taobao_info_price_check.visibility = View.VISIBLE
        }else{
            taobao_info_price_check.visibility = View.INVISIBLE
        }
        taobao_info_price_check.clickWithTrigger {
            // The dialog always gets the fixed values 0.0 and "CNY" for its last two arguments.
            priceDialog.showPriceDialog(
                info["product_img_url"].asString,
                info["product_name"].asString,
                info["goods_code"].asString,0.0,"CNY")
        }

        val delete = findViewById<TextView>(R.id.taobao_info_delete)
        val add = findViewById<TextView>(R.id.taobao_info_add)
        var sum = findViewById<TextView>(R.id.taobao_info_sum)
        // Quantity never drops below one
        delete.clickWithTrigger {
            // Text that is not an integer counts as 1, so "" stays 1 on delete and becomes 2 on
            // add.
            val num = sum.text.toString().toIntOrNull() ?: 1
            if (num > 1) {
                sum.text = (num - 1).toString()
            }
        }
        add.clickWithTrigger {
            val num = sum.text.toString().toIntOrNull() ?: 1
            sum.text = (num + 1).toString()
        }

        flowLayout = findViewById(R.id.taobao_info_view)

        loadView()

        taobao_info_next.clickWithTrigger {
            var img = info["product_img_url"].asString

            val intent1 = Intent(this, TaoBaoSkipActivity::class.java)
            intent1.putExtra("type","4")
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["name"] = findViewById<TextView>(R.id.taobao_info_goods_name).text
            map["desc"] = ""
            // The quantity sent is the constant "1" and is not read from the counter above.
            map["sum"] = "1"
            val priceText = findViewById<TextView>(R.id.taobao_info_price).text
            // Drops the first character, the "¥" prefix, so "¥12.5" becomes "12.5".
            map["price"] = priceText.subSequence(1,priceText.length).toString()
            map["img"] = img
            // link_urls is embedded as JSON text, so the receiver gets it as a string field inside
            // each item.
            map["link_urls"] = Gson().toJson(info["link_urls"])
            var list = listOf(map)
            // The map is a LinkedHashMap, so its keys appear in the JSON in the order they were
            // put.
            intent1.putExtra("resultArray",Gson().toJson(list))
            startActivity(intent1)
        }

        // The content is revealed and the loading view hidden only after every field and listener
        // is set.
        findViewById<LinearLayout>(R.id.taobao_content_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.taobao_loading_layout).visibility = View.GONE
    }

    /**
     * Rebuilds the tag area from scratch, which is why it clears the layout first. It places a
     * header label at the top and one red tag holding the product name below it, positioning the
     * tag with topMargin.
     */
    fun loadView(){
        flowLayout.removeAllViews()

        var params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // Accumulates the vertical offset: 50dp after the header plus another 50dp inside the tag
        // block, so the tag's topMargin is 100dp converted to pixels.
        var initHeight = 0

        TextView(this).apply {
            text = "分类"
            setLines(1)
            setTextColor(resources.getColor(R.color.BlackColor))
            textSize = 16f;
            setPadding(
                0,
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 7.0),
                ToolUtil.mScreenWidth(this@TaoBaoOtherInfoActivity).toInt() - ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 110.0),
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 7.0)
            )
            params.leftMargin = 0
            layoutParams = params
            flowLayout.addView(this,params)
        }
        initHeight += (ToolUtil.dip2px(this, 50.0))

        TextView(this).apply {
            text = info["product_name"].asString
            setLines(1)
            setTextColor(resources.getColor(R.color.RealWhiteColor))
            setBackgroundResource(R.drawable.shape_red_22dp)
            textSize = 14f;
            setPadding(
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 16.0),
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 7.0),
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 16.0),
                ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 7.0)
            )
            initHeight += (ToolUtil.dip2px(this@TaoBaoOtherInfoActivity, 50.0))
            // The tag gets its own params, which shadow the header's outer params, so setting
            // topMargin here does not move the header.
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = 0
            params.topMargin = initHeight

            layoutParams = params
            flowLayout.addView(this,params)
        }
    }
}
