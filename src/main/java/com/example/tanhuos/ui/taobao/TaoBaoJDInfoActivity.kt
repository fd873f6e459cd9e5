/*
 * Shows one product passed in through intent extras, lets the user pick a variant and a quantity,
 * and opens TaoBaoJDBPActivity with the result. The fields skuid and items are shared by onCreate
 * and loadView. onCreate parses the variant list and chooses the starting skuid before its first
 * loadView call. After that, each variant chip click changes skuid and calls loadView again to
 * rebuild every chip. The next button reads the current name, price, quantity and skuid at click
 * time and sends them as a JSON map.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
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

class TaoBaoJDInfoActivity: BaseActivity() {

    /**
     * Selected variant id, compared as a string against each item's skuId in loadView and sent to
     * the next screen.
     */
    private var skuid = ""
    /**
     * Variant list parsed from the "array" extra; loadView reads the keys "1", "2", "3" and
     * "skuId" from each map.
     */
    private var items = emptyList<Map<String,Any>>()

    private lateinit var flowLayout: RelativeLayout
    private lateinit var priceDialog: PriceCheck
    private lateinit var taobao_info_price_check: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_info)
        setStatusBarColor()

        findViewById<ImageButton>(R.id.taobao_info_back).clickWithTrigger {
            finish()
        }
        var taobao_info_add_cart = findViewById<TextView>(R.id.taobao_info_add_cart)
        taobao_info_add_cart.visibility = View.GONE
        var taobao_info_bottom_space = findViewById<TextView>(R.id.taobao_info_bottom_space)
        taobao_info_bottom_space.visibility = View.GONE

        var next =  findViewById<TextView>(R.id.taobao_info_next)
        next.text = "生成BP"
        next.setTextColor(resources.getColor(R.color.RealWhiteColor))
        next.setBackgroundResource(R.drawable.shape_jingdong_22dp)

        var img = findViewById<ImageView>(R.id.taobao_info_img)
        Glide.with(this).load(intent.getStringExtra("image")).into(img!!)
        var goods_name = findViewById<TextView>(R.id.taobao_info_goods_name)
        goods_name.text = intent.getStringExtra("title")
        var price = findViewById<TextView>(R.id.taobao_info_price)
        price.text = "¥"+intent.getStringExtra("price")
        var num = findViewById<TextView>(R.id.taobao_info_num)
        num.visibility = View.INVISIBLE

        priceDialog = PriceCheck(this)
        taobao_info_price_check = findViewById<ConstraintLayout>(R.id.taobao_info_price_check)
        // A null or empty goods_code hides the price-check control; INVISIBLE still keeps its
        // space in the layout.
        if(intent.getStringExtra("goods_code") != null && intent.getStringExtra("goods_code").length > 0){
            taobao_info_price_check.visibility = View.VISIBLE
        }else{
            taobao_info_price_check.visibility = View.INVISIBLE
        }

        taobao_info_price_check.clickWithTrigger {
            // The dialog is given a price of 0.0 and the currency "CNY" instead of this product's
            // price.
            priceDialog.showPriceDialog(intent.getStringExtra("image"),
                intent.getStringExtra("title"),
                intent.getStringExtra("goods_code"),
                0.0,
                "CNY")
        }

        var delete = findViewById<TextView>(R.id.taobao_info_delete)
        var add = findViewById<TextView>(R.id.taobao_info_add)
        var sum = findViewById<TextView>(R.id.taobao_info_sum)

        delete.clickWithTrigger {
            // The quantity lives only in the sum TextView, so each click parses its text;
            // decrementing stops at 1.
            var count = Integer.parseInt(sum.text.toString())
            if(count > 1)
                count -= 1
            sum.text = ""+count
        }
        add.clickWithTrigger {
            var count = Integer.parseInt(sum.text.toString())
            count += 1
            sum.text = ""+count
        }

        flowLayout = findViewById(R.id.taobao_info_view)

        // A string of length 2 or less, such as "[]", skips parsing and leaves items empty, so
        // loadView draws only the header.
        if(intent.getStringExtra("array").length > 2){
            items = Gson().fromJson(intent.getStringExtra("array"), List::class.java) as List<Map<String,Any>>

            // A list that parses to no entries, for example "[ ]", still falls back to the skuid
            // extra.
            if(items.count() > 0){
                // The first variant is selected at start; loadView compares this same toString
                // form, so that chip is highlighted.
                skuid = items.first().get("skuId").toString()
            }else{
                skuid = intent.getStringExtra("skuid")
            }
        }else{
            skuid = intent.getStringExtra("skuid")
        }

        loadView()

        next.clickWithTrigger {
            var img = intent.getStringExtra("image")

            val bpIntent = Intent(this,TaoBaoJDBPActivity::class.java)
            bpIntent.putExtra("type","3")
            var dic = mutableMapOf<String,Any>()
            dic["name"] = findViewById<TextView>(R.id.taobao_info_goods_name).text
            dic["desc"] = ""
            dic["sum"] = sum.text
            var price = findViewById<TextView>(R.id.taobao_info_price).text
            // Drops the first character, the "¥" prefix added in onCreate, so "¥19.9" becomes
            // "19.9".
            dic["price"] = price.subSequence(1,price.length).toString()
            dic["skuid"] = skuid
            dic["img"] = img

            bpIntent.putExtra("dic",Gson().toJson(dic))

            startActivity(bpIntent)
        }

        // All setup here runs synchronously, so the content is shown and the loading view hidden
        // at the end of onCreate.
        findViewById<LinearLayout>(R.id.taobao_content_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.taobao_loading_layout).visibility = View.GONE
    }

    /**
     * Lays out the header and one chip per variant by hand with absolute margins, and highlights
     * the chip whose skuId equals skuid.
     */
    fun loadView(){
        // Clearing first means a rebuild after a chip click does not stack new chips on top of the
        // old ones.
        flowLayout.removeAllViews()

        var view1 = TextView(this)

        view1.text = "分类"
        view1.setLines(1)
        view1.setTextColor(resources.getColor(R.color.BlackColor))
        view1.textSize = 16f
        // The large right padding, the screen width minus 110dp, widens the header so that it
        // spans the top row.
        view1.setPadding(0,ToolUtil.dip2px(this,7.0),ToolUtil.mScreenWidth(this).toInt()-ToolUtil.dip2px(this,110.0),ToolUtil.dip2px(this,7.0))
        var lparms = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        lparms.leftMargin = 0
        view1.setLayoutParams(lparms)
        flowLayout.addView(view1,lparms)
        // border_line is the top offset of the current chip row, starting 50dp below the header;
        // search_width is the x offset within that row.
        var border_line = ToolUtil.dip2px(this,50.0)
        var search_width = 0

        for (data in items){
            var  lineView = TextView(this);

            // A missing key gives the text "null" in the label.
            lineView.text = data["1"].toString() + data["2"].toString() + data["3"].toString()
            lineView.setLines(1)
            var aSkuid = data["skuId"].toString()
            if(skuid == aSkuid){
                lineView.setTextColor(resources.getColor(R.color.RealWhiteColor))
                lineView.setBackgroundResource(R.drawable.shape_purple_22dp)
            }else{
                lineView.setTextColor(resources.getColor(R.color.BlackColor))
                lineView.setBackgroundResource(R.drawable.shape_grey_border_17dp)
            }
            lineView.textSize = 14f
            lineView.setPadding(ToolUtil.dip2px(this,16.0),ToolUtil.dip2px(this,7.0),ToolUtil.dip2px(this,16.0),ToolUtil.dip2px(this,7.0))

            lineView.clickWithTrigger {
                skuid = aSkuid
                loadView()
            }

            // Start a new row when the item is too wide or doesn't fit in the rest of the current row
            if(data["1"].toString().length*42 + data["2"].toString().length*42 + data["3"].toString().length*42 + ToolUtil.dip2px(this,32.0) >= ToolUtil.mScreenWidth(this)- ToolUtil.dip2px(this,40.0)){
                border_line += ToolUtil.dip2px(this,50.0)
                search_width = 0
            }else{
                // Width is estimated as 42px per character. At 1080px width and density 3, with
                // search_width 600, an 8-character label gives 336+600+132=1068, which is more
                // than 1020, so the chip wraps; 6 characters give 984 and the chip stays on the
                // row.
                if((data["1"].toString().length*42 + data["2"].toString().length*42 + data["3"].toString().length*42) + search_width + ToolUtil.dip2px(this,44.0) > ToolUtil.mScreenWidth(this)-ToolUtil.dip2px(this,20.0)){
                    border_line += ToolUtil.dip2px(this,50.0)
                    search_width = 0
                }
            }

            var lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
            // The wrap check runs before the margins are set, so a wrapped chip is placed at the
            // start of the new row.
            lp.leftMargin = search_width
            lp.topMargin = border_line
            lineView.setLayoutParams(lp)
            flowLayout.addView(lineView,lp)

            // Advances by the estimated text width plus 56dp, which covers the 32dp of horizontal
            // padding and leaves a gap before the next chip.
            search_width += data["1"].toString().length*42 + data["2"].toString().length*42 + data["3"].toString().length * 42 + ToolUtil.dip2px(this,56.0)
        }
    }

}
