/*
 * Drives the home screen's content block. It binds views inside an activity's layout, fills them
 * first from PreferencesUtilCache and then from network replies, and rebuilds them on a throttled
 * pull-to-refresh, on broadcast events and on scroll. The sections are independent: a banner, a
 * tools row fed by two requests that may answer in either order, a horizontal strip of hot items,
 * a draw-preview strip whose cards are rebuilt every 500 ms so the countdowns tick, and a row of
 * followed-city tabs that selects a city and hands its reshaped channel list to the RecyclerView
 * adapter. The city row is drawn twice, once in place and once as a sticky copy shown past a
 * scroll threshold, and both copies share order, selection and horizontal offset. Location lookup
 * and the city request can finish in either order, and whichever finishes second moves the located
 * city to the first tab.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.monitoring.MonitoringInputActivity
import com.example.tanhuos.ui.settings.BellActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.today.TodayListActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.qiyou.kotlin_1.HomeAdpter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Wraps an already inflated home layout. The activity is needed because views are built with it,
 * activities are started from it, and Glide and the redraw loop check its isDestroyed state.
 * Construction does all the wiring and sends the first round of requests.
 */
class HomeHoldView(val mView: View,val context: AppCompatActivity) {
    private val scrollView: NestedScrollView = mView.findViewById(R.id.home_scroll_view)
    /**
     * Followed cities in tab order. Positions here match child positions in both tab rows, which
     * clickCityItem and checkCityView rely on. setCityView replaces the whole list.
     */
    private var areaList:ArrayList<JsonElement> = ArrayList<JsonElement>()
    /**
     * Every city from the area reply, keyed by name, whether followed or not. setLocationCity
     * searches it for the device's city when that city is not among the followed ones.
     */
    private var allAreaListMap:HashMap<String,JsonElement> = HashMap()
    /**
     * The located city once it has been found in allAreaListMap. Later passes prepend this object
     * instead of searching the map again.
     */
    private var locationCity:JsonObject? = null
    private var cityChannelList:List<Map<String,Any>>? =null
    /**
     * City string from the last location callback. It stays empty until the callback arrives, and
     * getFocusCity moves the located city to the front only once it is non-empty.
     */
    private var locationFinished:String = ""
    private val bannerView:Banner<JsonObject,HomeBannerHolder> = mView.findViewById(R.id.home_banner)
    private val toolsView:LinearLayout = mView.findViewById(R.id.home_tools)
    val hotView:LinearLayout = mView.findViewById(R.id.home_hot_liner_layout)
    private val areaView:LinearLayout = mView.findViewById(R.id.home_city_liner_layout)
    private val cityCopyView:View = mView.findViewById(R.id.home_city_copy)
    private val cityCopyTab:LinearLayout = mView.findViewById(R.id.home_city_liner_layout_copy)
    private val home_draw_liner_layout:LinearLayout = mView.findViewById(R.id.home_draw_liner_layout)
    private val home_darw_title_layout:LinearLayout = mView.findViewById(R.id.home_darw_title_layout)
    private val home_darw_content_layout:LinearLayout = mView.findViewById(R.id.home_darw_content_layout)
    private val draw_voice:ImageView = mView.findViewById(R.id.draw_voice)
    private val city_voice:ImageView = mView.findViewById(R.id.city_voice)
    /**
     * area_id of the selected tab, set before its channel request goes out. A reply for any other
     * area_id is dropped, and tapping the already selected tab does nothing.
     */
    private var cityAreaId:String = ""
    /**
     * Child index of the highlighted tab in both rows, or -1 when none is highlighted, so
     * checkCityView knows which tab to reset.
     */
    private var selectCityView = -1
    /**
     * Stays true until the city list has been requested, either by the first scroll past 20 dp or
     * by init when the page is short. This makes that trigger fire only once.
     */
    private var isFirstCity = true
    /**
     * A pixel height derived from the screen width. init compares it with the screen height plus
     * 20 dp to decide whether cities must load without waiting for a scroll.
     */
    private var scrollHeight = ((ToolUtil.mScreenWidth(context)-ToolUtil.dip2px(40f)) * 420/1005).toInt()+1627
    /**
     * Last vertical offset of the outer scroll view. scrollTop uses it to choose between jumping
     * to the top and refreshing.
     */
    private var mScrollY = 0
    /**
     * Channel name of the selected draw-type button, or empty when none is selected. getDrawData
     * resets it on each reply, and setDrawTypeView paints the button whose name equals it in the
     * selected style.
     */
    var key = ""
    private var userInfo: UserInfoData? = null
    private var hotArray:ArrayList<JsonObject> = ArrayList<JsonObject>()
    /**
     * Time in ms of the last accepted pull-to-refresh. It starts at zero, so the first refresh is
     * always accepted.
     */
    private var preLoadDataTime:Long = 0

    /* 配售预告 */
    private var drawTypes : MutableMap<String,JsonArray> = mutableMapOf()
    /**
     * Every draw item from the last import_draw reply, in reply order.
     */
    var drawArray = JsonArray()
    /**
     * The items setDrawView turns into cards. getDrawData refills it with every item on each
     * reply.
     */
    var drawShowArray = JsonArray()



    private var root: View
    private lateinit var adapter:HomeAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var home_recyclerview: RecyclerView
    private lateinit var home_recyclerview_refresn_header: SmartRefreshLayout

    init{
        root = mView
        adapter = HomeAdpter(context)
        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        home_recyclerview = root.findViewById<RecyclerView>(R.id.home_recyclerview)
        home_recyclerview.layoutManager = linearLayoutManager
        home_recyclerview.adapter = adapter
        home_recyclerview.isNestedScrollingEnabled = true
        // The banner height keeps a 96:358 ratio to the width left after 40 dp of margin. For
        // example, 716 px of usable width gives 192 px. Assigning layoutParams again on the next
        // line makes the view take up the changed height.
        bannerView.layoutParams.height = ((ToolUtil.mScreenWidth(context)-ToolUtil.dip2px(40f)) * 96/358).toInt()
        bannerView.layoutParams = bannerView.layoutParams


        // Both add-city buttons, the one in the tab row and the one in its sticky copy, open
        // CityActivity.
        mView.findViewById<View>(R.id.home_add_city).clickWithTrigger {
            context.startActivity(Intent(context,CityActivity::class.java))
        }

        mView.findViewById<View>(R.id.home_add_city_copy).clickWithTrigger {
            context.startActivity(Intent(context,CityActivity::class.java))
        }

        // 预告音频
        draw_voice.clickWithTrigger {
            val intent = Intent(context, BellActivity::class.java)
            intent.putExtra("scene","6") // 预告
            // Scene 6 is the draw preview sound; it falls back to 波点.caf when the user has none
            // set or the user info has not arrived.
            intent.putExtra("music", userInfo?.music?.get("6") ?: "波点.caf")
            context.startActivity(intent)
        }
        // 通知音频
        city_voice.clickWithTrigger {
            val intent = Intent(context, BellActivity::class.java)
            // Same flow as draw_voice but with scene key 3, the same key setVioceIcon reads to
            // toggle this icon.
            intent.putExtra("scene","3")
            intent.putExtra("music",userInfo?.music?.get("3") ?: "波点.caf")
            context.startActivity(intent)
        }


        // initView paints cached content first so the screen is filled before any reply arrives.
        // The requests that follow overwrite each section as they answer.
        initView()
        getBanner()
        getTools()
        getDrawData()
        getHotGoodsList()
        // setVioceIcon also stores userInfo, which both sound buttons read. Until it answers, they
        // pass the default track.
        setVioceIcon()

        // When the content above the tabs already fits on screen, a scroll past 20 dp may never
        // happen. Cities are therefore requested now, and isFirstCity is cleared so the scroll
        // trigger does not ask again.
        if(scrollHeight < ToolUtil.mScreenHeight(context) + ToolUtil.dip2px(20f)){
            isFirstCity =false
            getFocusCity()
        }


        home_recyclerview_refresn_header = root.findViewById(R.id.home_recyclerview_refresn_header)
        home_recyclerview_refresn_header.setOnRefreshListener {
            // Refreshes are accepted at most once per 10 s; for example, a pull 4 s after the last
            // accepted one only ends the spinner. For an accepted refresh, the spinner is ended by
            // getBanner's reply or failure, not by the other requests.
            if(System.currentTimeMillis() - preLoadDataTime > 10000){
                preLoadDataTime = System.currentTimeMillis()
                getBanner()
                getTools()
                getDrawData()
                getHotGoodsList()
                getFocusCity()
            }else{
                home_recyclerview_refresn_header.finishRefresh()
            }
        }

        (cityCopyTab.parent as HorizontalScrollView).setOnScrollChangeListener{ v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(cityCopyView.visibility == View.VISIBLE){
                (areaView.parent as HorizontalScrollView).scrollTo(scrollX,scrollY)
            }
        }

        (areaView.parent as HorizontalScrollView).setOnScrollChangeListener{ v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(cityCopyView.visibility == View.GONE){
                (cityCopyTab.parent as HorizontalScrollView).scrollTo(scrollX,scrollY)
            }
        }

        // Location is requested after the listeners are set. Its callback can land before or after
        // getFocusCity's reply, and either side reorders the tabs once both are known.
        location()

        // The sticky tab copy appears once the scroll passes the top of the block holding the
        // in-place tab row. The two horizontal listeners above copy only from the row that is
        // showing, so the hidden row follows the visible one.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(scrollY > (((areaView.parent as View).parent) as View).top){
                cityCopyView.visibility = View.VISIBLE
            }else{
                cityCopyView.visibility = View.GONE
            }
            // The first scroll beyond 20 dp loads the cities when init did not.
            if(scrollY >ToolUtil.dip2px(20f) &&  isFirstCity){
                isFirstCity = false
                getFocusCity()
            }
            mScrollY =  scrollY
        })
    }

    /**
     * Called when home is tapped again. If the screen is scrolled, both the outer scroll view and
     * the list jump to the top; if it is already at the top, a refresh starts, which the 10 s
     * throttle may end at once.
     */
    fun scrollTop(){
        if(mScrollY>0){
            scrollView.scrollTo(0,0)
            val linearLayoutManager = home_recyclerview.layoutManager as LinearLayoutManager
            //置顶第index个item，offset为距离顶部的距离
            linearLayoutManager.scrollToPositionWithOffset(0, 0)

        }else{
            home_recyclerview_refresn_header.autoRefresh()
        }
    }

    private fun initView(){
        bannerView.setAdapter(HomeBannerHolder()).setIndicator(CircleIndicator(context))
        bannerView.setOnBannerListener(object : OnBannerListener<JsonObject?> {
            override fun OnBannerClick(one: JsonObject?, position: Int) {
                ToolUtil.bannerSkip(context, one!!)
            }
        })
        // Cached tools are drawn with an empty SMS list, so a type-8 tool shows as a plain icon
        // until getTools answers.
        var tools = Gson().fromJson(PreferencesUtilCache.getString("home_tools","[]"),JsonArray::class.java)
           setTools(tools,emptyList())

        // The cached hot items are the parsed objects that getHotGoodsList saved, not the raw
        // reply.
        setHotProduct(PreferencesUtilCache.getArray("home_calendar").map { it.asJsonObject} as ArrayList<JsonObject>)

        // Cached city tabs are shown, and setCityView selects the first one, which already sends a
        // channel request for it.
        var cityList = arrayListOf<JsonElement>()
        cityList.addAll(PreferencesUtilCache.getArray("home_city"))
        setCityView(cityList)
    }

    /**
     * The callback stores the city string. If the area reply has already filled allAreaListMap, it
     * also moves the located city to the front, rewrites the home_city cache and redraws the tabs.
     * Otherwise getFocusCity does this when its reply arrives.
     */
    private fun location(){
        ToolUtil.getAddress { location ->

            if (location != null) {
                locationFinished = location.city
                if (allAreaListMap != null && allAreaListMap!!.size > 0){
                    setLocationCity()
                    PreferencesUtilCache.saveValue("home_city",Gson().toJson(areaList))

                    setCityView(areaList!!)
                }
            }
        }
    }

    private fun getBanner(){
        // Each item's "value" is itself a JSON string, parsed into the object the banner shows. An
        // empty list hides the banner. Every answer, or a failure, ends the pull-to-refresh.
        HttpHelps.get().getJsonObject("/user/customize",hashMapOf("key" to "new_home_banner")).success {
            val bannerList = ArrayList<JsonObject>()
            it["data"].asJsonArray.map {
                val item = it.asJsonObject
                bannerList.add(Gson().fromJson(item["value"].asString,JsonObject::class.java))
            }
            if(bannerList.size > 0){

               bannerView.visibility = View.VISIBLE

               PreferencesUtilCache.saveValue("home_banner",Gson().toJson(bannerList))

               (bannerView.adapter as HomeBannerHolder)?.setDataBanners(bannerList)
            }else{
                bannerView.visibility = View.GONE
            }
            home_recyclerview_refresn_header.finishRefresh()
        }.error {
            home_recyclerview_refresn_header.finishRefresh(false)
        }
    }

    /**
     * Two requests feed one row. Each success handler checks isResponse: whichever answers first
     * only stores its part and sets the flag, and the second draws the row with both parts. The
     * home_tools cache is written only when the quick_skip reply is the second to arrive.
     */
    private fun getTools(){
        var smsList = emptyList<JsonElement>()
        var tools = JsonArray()
        var isResponse = false
        HttpHelps.get().getJsonObject("/user/draw_sms").success {
            smsList = it["data"].asJsonArray.map {
                it
            }
            if(isResponse){
                setTools(tools,smsList)
            }
            isResponse = true
        }

        HttpHelps.get().getJsonObject("/user/quick_skip",hashMapOf("show_place" to "2")).success {
            if(isResponse){
                setTools(it["data"].asJsonArray,smsList)
                PreferencesUtilCache.saveValue("home_tools",Gson().toJson(it["data"].asJsonArray))
            }
            tools = it["data"].asJsonArray
            isResponse = true
        }
    }

    /**
     * Each tool gets an equal share of the screen width minus 14 dp. For example, 1080 px with 42
     * px of margin and 5 tools gives (1080-42)/5 = 207 px each. An empty array leaves the row
     * empty.
     */
    private fun setTools(array:JsonArray,smsList:List<JsonElement>){
        toolsView.removeAllViews()
        if(array.size() > 0){
            var params = LinearLayout.LayoutParams((ToolUtil.mScreenWidth(context).toInt()-ToolUtil.dip2px(context,7.0*2))/array.size(), LinearLayout.LayoutParams.WRAP_CONTENT)
            array.forEach {
                var obj = it.asJsonObject
                    var one : View
                    // A type-8 tool becomes an auto-looping, non-swipeable banner over smsList
                    // when that list has entries. With an empty list it falls back to the plain
                    // icon layout.
                    if(obj["skip_type"].asInt == 8 && smsList.isNotEmpty()){
                        one  = LayoutInflater.from(context).inflate(R.layout.tool_sms_register,null)
                        one.layoutParams = params
                        var banner = one.findViewById<Banner<Any, ImageAdapter>>(R.id.home_sms_banner)
                        banner.setAdapter(ImageAdapter(smsList))
                        banner.setUserInputEnabled(false)// 是否可以滑动
                        banner.isAutoLoop(true)
                        banner.setIndicator(CircleIndicator(context),false)
                        banner.start()
                    }else{
                        one   = LayoutInflater.from(context).inflate(R.layout.home_tool_item,null)
                        one.layoutParams = params
                        var toolsImage  = one.findViewById<ImageView>(R.id.home_sms_img)
                        Glide.with(context)
                            .load(obj["img_url"].asString)
                            .into(toolsImage)
                    }

                    var tipView = one.findViewById<TextView>(R.id.home_sms_icon)
                    var nameView = one.findViewById<TextView>(R.id.home_sms_name)

                    // A badge is made visible only when the tool has a non-empty icon text that
                    // differs from the value stored under the tool's id. A tap stores the current
                    // text, so the badge stays hidden until the server sends a different one.
                    var icon = obj["icon"].asString
                    if(icon.length > 0){
                        var icon = obj["icon"].asString
                        var code = obj["id"].asString
                        if(icon != PreferencesUtil.getString("${code}")){
                            tipView.visibility = View.VISIBLE
                            tipView.text = obj["icon"].asString
                        }
                    }


                    nameView.text = obj["name"].asString
                    one.clickWithTrigger {
                        tipView.visibility = View.GONE
                        PreferencesUtil.saveValue(obj["id"].asString, obj["icon"].asString)
                        toolsSkip(obj["skip_type"].asInt)
                    }
                    toolsView.addView(one)
            }
        }
    }

    /**
     * Maps a server skip type to a screen; for example, 17 opens SaleRankActivity. Any type not
     * listed here shows a toast asking the user to update the app.
     */
    fun toolsSkip(skipType:Int){
        when(skipType){
            13-> context.startActivity(Intent(context,BanniClassifyActivity::class.java))
            18-> context.startActivity(Intent(context,AllBrandActivity::class.java))
            17-> context.startActivity(Intent(context,SaleRankActivity::class.java))
            19-> context.startActivity(Intent(context,TodayListActivity::class.java))
            14-> context.startActivity(Intent(context,MonitoringInputActivity::class.java))
            8-> {
                val intent = Intent(context, SmsActivity::class.java)
                context.startActivity(intent)
            }
            else->{
                ToolUtil.makeToast(context, "请更新更新至最新版本app").show()
            }
        }
    }

    /**
     * Rebuilds the hot strip from the nice_banner key. Each value string is parsed into its own
     * object, and the parsed list is cached as home_calendar and drawn.
     */
    private fun getHotGoodsList(){
        HttpHelps.get().getJsonObject("/user/customize",hashMapOf("key" to "nice_banner")).success {
            hotArray = arrayListOf<JsonObject>()
            it["data"].asJsonArray.map {
                hotArray.add(Gson().fromJson(it.asJsonObject["value"].asString,JsonObject::class.java))
            }
            PreferencesUtilCache.saveValue("home_calendar",Gson().toJson(hotArray))

            setHotProduct(hotArray)

            // Asked after setHotProduct, which clears hotView, so the tide card stays appended.
            HttpHelps.get().getJsonObject("/calendar/tide_publish_plan").success(HotGoodsItemBuilder(this))
        }
    }

    /**
     * Rebuilds the draw data from scratch on each reply and groups items by channel_name.
     * mutableMapOf keeps insertion order, so the type buttons appear in the order each channel
     * first appears. For example, items with channels A, B, A give buttons A then B, with A
     * holding two items.
     */
    private fun getDrawData(){
        HttpHelps.get().getJsonObject("/calendar/import_draw").success {

            drawArray = JsonArray()
            drawTypes = mutableMapOf()
            drawShowArray = JsonArray()
            key = ""

            home_darw_title_layout.removeAllViews()

            it["data"].asJsonArray.forEach {
                drawArray.add(it)
                drawShowArray.add(it)
                val channelName = it.asJsonObject["channel_name"].asString
                if(drawTypes.keys.contains(channelName)){
                    drawTypes[channelName]!!.add(it)
                }else{
                    val arr = JsonArray()
                    arr.add(it)
                    drawTypes[channelName] = arr
                }
            }
            // The card loop is started here only when the section goes from hidden to visible. A
            // section that is already visible picks up the refilled drawShowArray on the next tick
            // of its running loop.
            if(drawTypes.size>0){
                setDrawTypeView()
                if(home_draw_liner_layout.visibility == View.INVISIBLE || home_draw_liner_layout.visibility == View.GONE){
                    home_draw_liner_layout.visibility = View.VISIBLE
                    setDrawView()
                }
            }else{
                home_draw_liner_layout.visibility = View.GONE
            }

        }
    }


    /**
     * Rebuilds one pill button per channel. Each button gets a 20 dp icon chosen by a
     * case-insensitive substring match on the channel name, or no icon when nothing matches. The
     * button whose name equals key is redrawn red with white text and the selected icon variant.
     * Clicks go to DrawTypeClickListener with the map entry and this holder.
     */
    fun setDrawTypeView(){

        home_darw_title_layout.removeAllViews()

        drawTypes.entries.forEach {
            // bt
            var bt_params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            bt_params.rightMargin = ToolUtil.dip2px(context,8.0)
            var bt_one = LinearLayout(context)
            bt_one.orientation = LinearLayout.HORIZONTAL
            bt_one.setBackgroundResource(R.drawable.radio_15_bg_gray)
            bt_one.setPadding(ToolUtil.dip2px(context,12.0),0,ToolUtil.dip2px(context,12.0),0)
            bt_one.layoutParams = bt_params
            bt_one.clickWithTrigger(DrawTypeClickListener(it, this))
            home_darw_title_layout.addView(bt_one)

            // pic
            var image_params = LinearLayout.LayoutParams(ToolUtil.dip2px(context,20.0), ToolUtil.dip2px(context,20.0))
            image_params.gravity = Gravity.CENTER_VERTICAL
            var image_view = PrettyImageView(context)
            image_view.layoutParams = image_params
            bt_one.addView(image_view)

             // The checks run in order and the first match wins; for example, a name containing
             // both "snkrs" and "adidas" gets the first icon.
             if(it.key.lowercase().contains("snkrs") || it.key.lowercase().contains("luck")){
                 image_view.setImageResource(R.mipmap.snrks_icon_default_)
             }else if(it.key.lowercase().contains("confirmed")){
                 image_view.setImageResource(R.mipmap.confirmed_icon_default_)
             } else if(it.key.lowercase().contains("adidas")){
                 image_view.setImageResource(R.mipmap.adidas_icon_default_)
             } else if(it.key.lowercase().contains("京东")){
                 image_view.setImageResource(R.mipmap.jd_icon_default_)
             } else if(it.key.lowercase().contains("天猫") ||it.key.lowercase().contains("淘宝")){
                 image_view.setImageResource(R.mipmap.tm_icon_default_)
             }else{
                 image_view.visibility = View.GONE
             }

            // Text
            var text_params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            text_params.leftMargin = ToolUtil.dip2px(context,4.0)
            text_params.gravity = Gravity.CENTER_VERTICAL
            var text_view = TextView(context)
            text_view.layoutParams = text_params
            text_view.text = it.key
            text_view.textSize = 12f
            text_view.setTextColor(context.resources.getColor(R.color.BlackColor))
            bt_one.addView(text_view)


            if(key == it.key){
                bt_one.setBackgroundResource(R.drawable.radio_15_bg_red)
                text_view.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
                if(it.key.lowercase().contains("snkrs") || it.key.lowercase().contains("luck")){
                    image_view.setImageResource(R.mipmap.snrks_icon)
                }else if(it.key.lowercase().contains("confirmed")){
                    image_view.setImageResource(R.mipmap.confirmed_icon_)
                } else if(it.key.lowercase().contains("adidas")){
                    image_view.setImageResource(R.mipmap.adidas_icon_)
                } else if(it.key.lowercase().contains("京东")){
                    image_view.setImageResource(R.mipmap.jd_icon_)
                } else if( it.key.lowercase().contains("天猫") ||it.key.lowercase().contains("淘宝")){
                    image_view.setImageResource(R.mipmap.tm_icon_default)
                }
            }




        }
    }

    /**
     * Clears and rebuilds one 110 dp card per item in drawShowArray. A card opens the item's first
     * link_urls entry in WebViewActivity and shows its first img_urls image in the lower 82 dp.
     * The top 62 dp shows either a countdown to expire_time or the start time, depending on where
     * the current time falls relative to public_time.
     */
    fun setDrawView() {

        home_darw_content_layout.removeAllViews()

        drawShowArray.forEach { channel_infos ->

            val card_width = ToolUtil.dip2px(context,110.0)
            var linerr_params = RelativeLayout.LayoutParams(card_width, RelativeLayout.LayoutParams.MATCH_PARENT)
            linerr_params.rightMargin = ToolUtil.dip2px(context,16.0)
            var card = RelativeLayout(context)
            card.setBackgroundResource(R.drawable.radio_6_bg_realwhite)
            card.layoutParams = linerr_params
            card.clickWithTrigger {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", channel_infos.asJsonObject["link_urls"].asJsonArray.first().asString)
                context.startActivity(intent)
            }

            // pic
            val pic_height = ToolUtil.dip2px(context,82.0) - 1
            var pic_params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pic_height)
            pic_params.topMargin = ToolUtil.dip2px(context,62.0)
            pic_params.leftMargin = 1
            pic_params.rightMargin = 1
            var pic_image = PrettyImageView(context)
            pic_image.setRightBottomRadius(ToolUtil.dip2px(context,6.0))
            pic_image.setLeftBottomRadius(ToolUtil.dip2px(context,6.0))
            pic_image.layoutParams = pic_params
            // Glide rejects loads for a destroyed activity, so the image is skipped then.
            if(!context.isDestroyed) Glide.with(context).load(channel_infos.asJsonObject["img_urls"].asJsonArray.first().asString).centerCrop().into(pic_image)
            card.addView(pic_image)

            // redView
            var redView : TextView? = null
            // tag and tag2 are today's and tomorrow's dates as yyyyMMdd. startTag is public_time's
            // first 10 characters with the dashes removed, so equal tags mean the draw starts on
            // that day. expire_time stays 0 when the field is absent.
            var expire_time:Long = 0
            var tag = ToolUtil.formatterTime(System.currentTimeMillis(),"yyyy-MM-dd").replace("-","")
            var tag2 = ToolUtil.formatterTime(System.currentTimeMillis()+86400000,"yyyy-MM-dd").replace("-","")
            var startTag = channel_infos.asJsonObject["public_time"].asString.subSequence(0,10).toString().replace("-","")
            var nowTime = System.currentTimeMillis()
            // public_time holds a date followed by a time. The space is swapped for T before
            // ToolUtil.stringToTime converts it to ms.
            var start_time =   ToolUtil.stringToTime(channel_infos.asJsonObject["public_time"].asString.replace(" ","T"))
            if(channel_infos.asJsonObject["expire_time"] != null)   expire_time= ToolUtil.stringToTime(channel_infos.asJsonObject["expire_time"].asString.replace(" ","T"))

            // There are three cases. Started with an expiry shows a countdown, started without one
            // shows the start-time label, and not yet started shows the start-time label with a
            // day prefix. When the current time equals start_time exactly, the card shows only its
            // image.
            if(nowTime > start_time){
                if(expire_time>0){
                    var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolUtil.dip2px(context,62.0))
                    redView = TextView(context)
                    redView.layoutParams = params
                    redView.setBackgroundResource(R.drawable.draw_item_bg)

                    card.addView(redView)

                    // 抽签剩余时间-tv
                    var attentionName = TextView(context)
                    var attentionNameParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    attentionNameParams.topMargin = ToolUtil.dip2px(context,12.0)
                    attentionName.layoutParams = attentionNameParams
                    attentionName.text = "抽签剩余时间"
                    attentionName.textSize = 9f
                    attentionName.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    attentionName.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
                    card.addView(attentionName)

                    // 抽签时间-tv
                    var timeView = TextView(context)
                    var timeViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    timeViewParams.topMargin = ToolUtil.dip2px(context,25.0)
                    timeView.layoutParams = timeViewParams
                    timeView.textSize = 22f
                    timeView.setTextAppearance(context, R.style.BoldText)
                    timeView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    timeView.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
                    card.addView(timeView)

                    // The countdown format depends on the seconds left. 3725 s gives 1 hour, 125 %
                    // 3600 / 60 = 2 minutes and 5 seconds, shown as "01:02:05" at 20sp. 125 s
                    // shows "02:05", and 45 s shows "00:45" on the red background. More than 999
                    // hours shows "999" in the hour field at 18sp.
                    if(nowTime < expire_time ){
                        var time = expire_time - nowTime
                        var seconds = time/1000
                        if(seconds >=  3600){
                            var hous = seconds/3600
                            if(hous>999){
                                // 999+
                                timeView.textSize = 18f
                                var min = ((seconds % 3600)/60)
                                var second = seconds % 60
                                timeView.text = String.format("999:%02d:%02d",min,second)
                            }else if(hous>99 && hous<=999){
                                timeView.textSize = 18f
                                var min = ((seconds % 3600)/60)
                                var second = seconds % 60
                                timeView.text = String.format("%02d:%02d:%02d",hous,min,second)
                            }else{
                                timeView.textSize = 20f
                                var min = ((seconds % 3600)/60)
                                var second = seconds % 60
                                timeView.text = String.format("%02d:%02d:%02d",hous,min,second)
                            }
                        }else{
                            if(seconds < 3600 && seconds >= 60){
                                timeView.textSize = 22f
                                var min =  (seconds/60)
                                var second = seconds % 60
                                timeView.text = String.format("%02d:%02d",min,second)
                            }else{
                                timeView.textSize = 22f
                                redView.setBackgroundResource(R.drawable.draw_item_red_bg)
                                var second = seconds % 60
                                timeView.text = String.format("00:%02d",second)
                            }

                        }
                    }else{
                        // Past expiry, the header turns red and reads 00:00.
                        timeView.textSize = 22f
                        redView.setBackgroundResource(R.drawable.draw_item_red_bg)
                        timeView.text = "00:00"
                    }
                }else{
                    // 抽签开始时间
                    var dataName = TextView(context)
                    var dataNameParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    dataNameParams.topMargin = ToolUtil.dip2px(context,12.0)
                    dataName.layoutParams = dataNameParams
                    dataName.text = "抽签开始时间"
                    dataName.textSize = 10f
                    dataName.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    dataName.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
                    card.addView(dataName)

                    // 抽签时间
                    var dataView = TextView(context)
                    var dataViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    dataViewParams.topMargin = ToolUtil.dip2px(context,26.0)
                    dataView.layoutParams = dataViewParams
                    dataView.textSize = 16f
                    dataView.setTextAppearance(context, R.style.BoldText)
                    dataView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    dataView.setTextColor(context.resources.getColor(R.color.BlackColor))
                    card.addView(dataView)
                    // A same-day start shows only HH:mm, taken from characters 11 to 16. A start
                    // on another day shows "MM/dd HH:mm", built from characters 5 to 16.
                    if(tag == startTag){
                        dataView.text = channel_infos.asJsonObject["public_time"].asString.subSequence(11,16)
                    }else{
                        dataView.text = channel_infos.asJsonObject["public_time"].asString.subSequence(5,16).toString().replace("T"," ").replace("-","/")
                    }
                }
            }else if(nowTime < start_time){

                // 抽签开始时间
                var dataName = TextView(context)
                var dataNameParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                dataNameParams.topMargin = ToolUtil.dip2px(context,12.0)
                dataName.layoutParams = dataNameParams
                dataName.text = "抽签开始时间"
                dataName.textSize = 10f
                dataName.textAlignment = View.TEXT_ALIGNMENT_CENTER
                dataName.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
                card.addView(dataName)

                // 抽签时间
                var dataView = TextView(context)
                var dataViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                dataViewParams.topMargin = ToolUtil.dip2px(context,26.0)
                dataView.layoutParams = dataViewParams
                dataView.textSize = 16f
                dataView.setTextAppearance(context, R.style.BoldText)
                dataView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                dataView.setTextColor(context.resources.getColor(R.color.BlackColor))
                card.addView(dataView)

                if(tag == startTag){
                    dataView.text = channel_infos.asJsonObject["public_time"].asString.subSequence(11,16)
                }else{
                    // A start tomorrow gets a two-character prefix, drawn at 12 dp by the span
                    // over indices 0 to 2, followed by HH:mm.
                    if(tag2 == startTag){
                       var startText = "明天 " + channel_infos.asJsonObject["public_time"].asString.subSequence(11,16).toString().replace("T"," ").replace("-","/")
                        val spannableString = SpannableString(startText)
                        val absoluteSizeSpan = AbsoluteSizeSpan(12, true)
                        spannableString.setSpan(absoluteSizeSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        dataView.text = spannableString
                    }else run {
                        // For later days, public_time is parsed to find its weekday. Calendar
                        // counts Sunday as 1, so subtracting one gives Monday=1 through
                        // Saturday=6, and Sunday's 0 is turned into 7.
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val calendar = Calendar.getInstance()
                        calendar.time = sdf.parse(channel_infos.asJsonObject["public_time"].asString.replace("T"," "))
                        var dayOfWeek = calendar[Calendar.DAY_OF_WEEK] - 1
                        if(dayOfWeek == 0){
                            dayOfWeek = 7
                        }
                        // The weekday label is used only when the start weekday comes later than
                        // today's and the start is under 7 days away. Today's index is not
                        // remapped, so on a Sunday it is 0 and every weekday counts as later. For
                        // example, today Wednesday (3) and a start on Friday (5) within the week
                        // gives getWeekString(5) plus HH:mm.
                        if((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) < dayOfWeek){
                            var startTimeOver7 = ToolUtil.stringToTime(channel_infos.asJsonObject["public_time"].asString.replace(" ","T")) - System.currentTimeMillis()
                            if(startTimeOver7 < (1000*60*60*24*7)){
                                var startText = getWeekString(dayOfWeek) + " " +channel_infos.asJsonObject["public_time"].asString.subSequence(11,16).toString().replace("T"," ").replace("-","/")
                                val spannableString = SpannableString(startText)
                                val absoluteSizeSpan = AbsoluteSizeSpan(12, true)
                                spannableString.setSpan(absoluteSizeSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                                dataView.text = spannableString
                                return@run
                            }
                        }
                        // Fallback label "MM/dd HH:mm", with its 5-character date part shrunk to
                        // 12 dp.
                        var startText =  channel_infos.asJsonObject["public_time"].asString.subSequence(5,16).toString().replace("T"," ").replace("-","/")
                        val spannableString = SpannableString(startText)
                        val absoluteSizeSpan = AbsoluteSizeSpan(12, true)
                        spannableString.setSpan(absoluteSizeSpan, 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        dataView.text = spannableString
                    }
                }
            }

            home_darw_content_layout.addView(card)
        }

        // Rebuilds every card every 500 ms so the countdowns tick. The loop ends once the section
        // is no longer VISIBLE, which happens when the draw list comes back empty, or once the
        // activity is destroyed.
        if(home_draw_liner_layout.visibility == View.VISIBLE) Handler().postDelayed({
            if(!context.isDestroyed) setDrawView()
        },500)
    }

    /**
     * Replaces the hot strip with one 138×148 dp card per item, spaced 16 dp apart after the
     * first. Each card has a full-size rounded image, with title1 (bold, up to two lines) and
     * title2 over its lower part; a missing title shows as empty. A click passes the item to
     * ToolUtil.bannerSkip.
     */
    @SuppressLint("SetTextI18n")
    private fun setHotProduct(goodsList:ArrayList<JsonObject>){
        hotView.removeAllViews()
        goodsList.forEachIndexed { index, one ->
            var linerr_params = RelativeLayout.LayoutParams(ToolUtil.dip2px(context,138.0),ToolUtil.dip2px(context,148.0))

            var linerr = RelativeLayout(context)
            if(index > 0) linerr_params.leftMargin = ToolUtil.dip2px(context,16.0)
            linerr.layoutParams = linerr_params

            linerr.clickWithTrigger {
                ToolUtil.bannerSkip(context, goodsList[index])
            }


            var backImage_params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            var backImage = PrettyImageView(context)
            backImage.setRadius(ToolUtil.dip2px(context,6.0))
            backImage.layoutParams = backImage_params
            Glide.with(context).load(goodsList[index]["img_url"].asString).centerCrop().into(backImage)
            linerr.addView(backImage)

            val liner_params = RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
            var liner = LinearLayout(context)
            liner.orientation = LinearLayout.VERTICAL
            liner.layoutParams = liner_params

            val topView_params = LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)
            // The empty top view takes weight 1, which pushes bottomView down to sit 16 dp above
            // the card's lower edge.
            topView_params.weight = 1f

            var topView = LinearLayout(context)
            topView.orientation = LinearLayout.VERTICAL
            topView.layoutParams = topView_params
            liner.addView(topView)

            val bottomView_params = LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)
            bottomView_params.bottomMargin = ToolUtil.dip2px(context,16.0)
            var bottomView = LinearLayout(context)
            bottomView.orientation = LinearLayout.VERTICAL
            bottomView.layoutParams = bottomView_params
            liner.addView(bottomView)


            // titlt1
            val title_params = RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)
            var title1_view = TextView(context)
            title1_view.layoutParams = title_params
            title1_view.text = if(goodsList[index]["title1"] != null)  goodsList[index]["title1"].asString else ""
            title1_view.textSize = 11f
            title1_view.setTextColor(context.resources.getColor(R.color.RealWhiteColor))
            title1_view.setTextAppearance(context, R.style.BoldText)
            title1_view.maxLines = 2
            title1_view.textAlignment = View.TEXT_ALIGNMENT_CENTER
            bottomView.addView(title1_view)

            // title2
            val title2_params = LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)
            var title2_view = TextView(context)
            title2_view.layoutParams = title2_params
            title2_view.text = if(goodsList[index]["title2"] != null)  goodsList[index]["title2"].asString else ""
            title2_view.textSize = 10f
            title2_view.textAlignment = View.TEXT_ALIGNMENT_CENTER
            title2_view.setTextColor(context.resources.getColor(R.color.WhiteColor))
            bottomView.addView(title2_view)


            linerr.addView(liner)
            hotView.addView(linerr)
        }
    }

    /**
     * Requests the channels for one area and reshapes them for the adapter. Each channel whose
     * first link contains "&tanhuo_urgent=1" becomes its own flat object carrying the product's
     * fields, and all of these are grouped under "array" in one entry. Other channels stay in the
     * product's channel_infos, and a product with none left is dropped. For example, a product
     * with one urgent and one normal channel appears twice: once inside the group and once as an
     * ordinary item.
     */
    private fun getCityChannelList(areaId:String){

        cityAreaId = areaId
        HttpHelps.get().getJsonObject("/calendar/cityChannels",hashMapOf("area_id" to areaId)).success {
            // A reply for a city that is no longer selected is dropped.
            if(areaId != cityAreaId) return@success
            var cityChannels =  it["data"].asJsonArray
            var urgent = JsonArray()
            var dataList = arrayListOf<JsonObject>()
            cityChannels.forEach {
                var cityGoods = JsonObject()
                cityGoods.addProperty("name",it.asJsonObject["name"].asString!!)
                cityGoods.addProperty("goods_code",it.asJsonObject["goods_code"].asString!!)
                cityGoods.addProperty("price",it.asJsonObject["price"].asString!!)
                cityGoods.addProperty("currency_unit",it.asJsonObject["currency_unit"].asString!!)

                cityGoods.addProperty("product_id",it.asJsonObject["product_id"].asString!!)
                cityGoods.add("img_urls",it.asJsonObject["img_urls"].asJsonArray)
                var normal = JsonArray()

                it.asJsonObject["channel_infos"].asJsonArray.forEach { one ->
                    var url =  one.asJsonObject["link_urls"].asJsonArray.first().asString
                    if(url.contains("&tanhuo_urgent=1")){
                        var cityGoodsUrgent = JsonObject()
                        cityGoodsUrgent.addProperty("name",it.asJsonObject["name"].asString!!)
                        cityGoodsUrgent.addProperty("goods_code",it.asJsonObject["goods_code"].asString!!)
                        cityGoodsUrgent.addProperty("price",it.asJsonObject["price"].asString!!)

                        cityGoodsUrgent.addProperty("currency_unit",it.asJsonObject["currency_unit"].asString!!)
                        cityGoodsUrgent.addProperty("img_url",it.asJsonObject["img_urls"].asJsonArray.first().asString)

                        cityGoodsUrgent.addProperty("skip_class",one.asJsonObject["skip_class"].asString!!)
                        cityGoodsUrgent.add("link_urls",one.asJsonObject["link_urls"].asJsonArray)
                        cityGoodsUrgent.addProperty("public_time",one.asJsonObject["public_time"].asString!!)
                        cityGoodsUrgent.addProperty("expire_time",one.asJsonObject["expire_time"].asString!!)

                        cityGoodsUrgent.addProperty("sale_type_id",one.asJsonObject["sale_type_id"].asString!!)
                        cityGoodsUrgent.addProperty("radar_product_id",one.asJsonObject["radar_product_id"].asString!!)

                        urgent.add(cityGoodsUrgent)
                    }else{
                        normal.add(one)
                        cityGoods.add("channel_infos",normal)
                    }
                }
                if(normal.size()>0) dataList.add(cityGoods)

            }

            // The urgent group is inserted at index 0, so the adapter receives it before any
            // product.
            if(urgent.size()>0){
                var cityGoodsUrgent = JsonObject()
                cityGoodsUrgent.add("array",urgent)
                dataList.add(0,cityGoodsUrgent)
            }
            System.out.print(dataList)
            // The list's toString joins the JsonObject strings as "[a, b]", which is valid JSON,
            // so reparsing gives a JsonArray for refreshAdpter. An empty list parses to an empty
            // array.
            var array = Gson().fromJson(dataList.toString(), JsonArray::class.java)
            adapter.refreshAdpter(array)

        }
    }


    @SuppressLint("SetTextI18n")
    private fun getFocusCity(){
        // Each element of data is an object whose first key holds an array of cities. Every city
        // is indexed by name in allAreaListMap. A city with focus true joins areaList only if no
        // city of that name was seen earlier, followed or not, so a name repeated across groups
        // makes one tab at most.
        HttpHelps.get().getJsonObject("/user/area").success {
            // Cleared only on the answer, so the tabs shown until then keep their cities.
            areaList.clear()
            allAreaListMap.clear()
            it["data"].asJsonArray.forEach {
                var item = it.asJsonObject
                var key = item[it.asJsonObject.keySet().first()].asJsonArray
            key.forEach {
                if(it.asJsonObject["focus"].asBoolean){
                    if( !allAreaListMap.containsKey(it.asJsonObject["name"].asString)){
                        areaList.add(it)
                    }
                }
                allAreaListMap.put(it.asJsonObject["name"].asString,it)

                }
            }

            // The located city is moved to the front only once the location string is known;
            // otherwise location() does this later.
            if(locationFinished.length > 0) setLocationCity()


            PreferencesUtilCache.saveValue("home_city",Gson().toJson(areaList))

            setCityView(areaList)
            }
    }

    /**
     * Moves the first followed city whose name occurs in the location string to the first tab and
     * saves its area_id as location_last_city. For example, location "Xville" with followed cities
     * [A, X] becomes [X, A]. If no followed city matches, it prepends the cached locationCity, or
     * searches allAreaListMap, where the last matching name wins. If nothing matches at all, the
     * order is left unchanged.
     */
    private fun setLocationCity(){
        var hasCity = false
        for ((index, jsonElement) in areaList.withIndex()){
            if(locationFinished.contains(jsonElement.asJsonObject["name"].asString)){
                PreferencesUtil.saveValue("location_last_city",jsonElement.asJsonObject["area_id"].asString)

                areaList.removeAt(index)
                areaList.add(0,jsonElement.asJsonObject)
                hasCity = true
                break
            }
        }

        if(!hasCity){
            if(locationCity != null){
                areaList.add(0,locationCity!!)
            }else{
                allAreaListMap.keys.forEach{
                    if(locationFinished.indexOf(it)>-1){
                        locationCity = allAreaListMap[it]!!.asJsonObject
                    }
                }
                if(locationCity != null){
                    areaList.add(0,locationCity!!)
                }
            }
        }

    }

    private fun setAreaList(id:String ){
        getCityChannelList(id)

    }

    /**
     * Rebuilds both rows from listData, which becomes areaList. Each tab is inflated twice from
     * home_city_item: child 0 is the location pin, shown when the name occurs in the location
     * string, and child 1 is the name. The element's position is written into the object as
     * "index" and into the view tag, which the click handler reads. cityAreaId is cleared before
     * selecting the first tab, so clickCityItem does not skip it as already selected.
     */
    private fun setCityView(listData:ArrayList<JsonElement>){
        areaView.removeAllViews()
        cityCopyTab.removeAllViews()
        selectCityView = -1
        areaList = listData
        listData.forEachIndexed { index, our ->

            var one  = LayoutInflater.from(context).inflate(R.layout.home_city_item,areaView,false) as LinearLayout
            if(locationFinished.contains(our.asJsonObject["name"].asString)){
                one.getChildAt(0).visibility = View.VISIBLE
            }
            var nameView = one.getChildAt(1) as TextView
            nameView.setText(our.asJsonObject["name"].asString)
            our.asJsonObject.addProperty("index",index)
            one.setTag(index)
            areaView.addView(one)
            one.clickWithTrigger {
               clickCityItem(it.getTag() as Int)
            }

            var one2  = LayoutInflater.from(context).inflate(R.layout.home_city_item,cityCopyTab,false) as LinearLayout
            if(locationFinished.contains(our.asJsonObject["name"].asString)){
                one2.getChildAt(0).visibility = View.VISIBLE
            }
            var nameView2 = one2.getChildAt(1) as TextView
            nameView2.setText(our.asJsonObject["name"].asString)
            our.asJsonObject.addProperty("index",index)
            one2.setTag(index)
            cityCopyTab.addView(one2)
            one2.clickWithTrigger {
                clickCityItem(it.getTag() as Int)
            }
        }

        //截取默认
        if(areaList.isNotEmpty()){
            cityAreaId = ""
            selectCityView = -1
            clickCityItem(0)
        }
    }

    /**
     * Acts only when the tapped tab's area_id differs from the selected one. It then highlights
     * the tab in both rows and requests that city's channels.
     */
    private fun clickCityItem(tag:Int){
        if(areaList[tag].asJsonObject["area_id"].asString != cityAreaId){
            checkCityView(tag)
            setAreaList(areaList[tag].asJsonObject["area_id"].asString)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun checkCityView(tag:Int){
        // Both rows hold their children in the same order, so one index resets or highlights the
        // matching tab in each row.
        if(selectCityView != -1){
            var untagView = areaView.getChildAt(selectCityView) as LinearLayout
            untagView.background = context.getDrawable(R.drawable.radio_4_bg_gray)
            (untagView.getChildAt(1) as TextView).setTextColor(context.getColor(R.color.BlackColor))
            (untagView.getChildAt(0) as ImageView).setImageTintList(context.getColorStateList(R.color.BlackColor))

            var untagView2 = cityCopyTab.getChildAt(selectCityView) as LinearLayout
            untagView2.background = context.getDrawable(R.drawable.radio_4_bg_gray)
            (untagView2.getChildAt(1) as TextView).setTextColor(context.getColor(R.color.BlackColor))
            (untagView2.getChildAt(0) as ImageView).setImageTintList(context.getColorStateList(R.color.BlackColor))
        }
        var view = areaView.getChildAt(tag) as LinearLayout
        view.background = context.getDrawable(R.drawable.radio_4_bg_red)
        (view.getChildAt(1) as TextView).setTextColor(context.getColor(R.color.RealWhiteColor))
        (view.getChildAt(0) as ImageView).setImageTintList(context.getColorStateList(R.color.RealWhiteColor))

        var view2 = cityCopyTab.getChildAt(tag) as LinearLayout
        view2.background = context.getDrawable(R.drawable.radio_4_bg_red)
        (view2.getChildAt(1) as TextView).setTextColor(context.getColor(R.color.RealWhiteColor))
        (view2.getChildAt(0) as ImageView).setImageTintList(context.getColorStateList(R.color.RealWhiteColor))

        selectCityView = tag
    }

    /**
     * Fetches the user info, keeps it for the sound buttons and sets each icon. An icon is off
     * when its stored track name, up to the first dot, is "never", and on otherwise or when no
     * track is set.
     */
    fun setVioceIcon(){
        Api.getUserInfo().success{
            userInfo = it
            city_voice.setImageResource(R.mipmap.msg_on_)
           if( (userInfo!!.music["3"] ?: "波点").split(".").first() == "never"){
               city_voice.setImageResource(R.mipmap.msg_off_)
           }
            draw_voice.setImageResource(R.mipmap.msg_on_)
            if( (userInfo!!.music["6"] ?: "波点").split(".").first() == "never"){
                draw_voice.setImageResource(R.mipmap.msg_off_)
            }
        }
    }

    /**
     * Event hook: HOME_UPDATE_CITY reloads the followed cities, and UPDATE_HOME_VOICE refreshes
     * both sound icons.
     */
    fun onMessage(event: EventMessage){
        if(event.code == EventCode.HOME_UPDATE_CITY){
            getFocusCity()
        }
        if(event.code == EventCode.UPDATE_HOME_VOICE ){
            setVioceIcon()
        }

    }


    /**
     * Single-line bold text banner. Each item's "content" is the shown text, and a tap opens
     * "link" in WebViewActivity only when that string is non-empty.
     */
    class TextBannerAdapter(private val context: Context,mDatas: List<JsonObject?>?) :
        BannerAdapter<JsonElement?, TextBannerAdapter.BannerViewHolder>(mDatas){
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            var banner_params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            var banner = TextView(parent.context)
            banner.layoutParams = banner_params
            banner.setTextColor(parent.context.getColor(R.color.BlackColor))
            banner.textSize = 12f
            banner.maxLines = 1
            banner.gravity = Gravity.CENTER_VERTICAL
            banner.setTextAppearance(parent.context, R.style.BoldText)
            return BannerViewHolder(banner)
        }

        override fun onBindView(
            holder: BannerViewHolder?,
            data: JsonElement?,
            position: Int,
            size: Int
        ) {
            if(data != null && holder?.imageView != null) holder?.imageView?.text = data!!.asJsonObject["content"].asString

            if(data != null) holder?.imageView?.clickWithTrigger {
                var intent = Intent(context, WebViewActivity::class.java)
                if(data!!.asJsonObject["link"].asString.length>0){
                    intent.putExtra( "url", data!!.asJsonObject["link"].asString)
                    context.startActivity(intent)
                }
            }
        }

        inner class BannerViewHolder(var imageView: TextView) :
            RecyclerView.ViewHolder(imageView)
    }

    /**
     * Single-line white 9sp text banner that prefixes each item's "text" with a fixed label.
     */
    class RecentTextBannerAdapter(mDatas: List<JsonObject?>?) :
        BannerAdapter<JsonElement?, RecentTextBannerAdapter.BannerViewHolder>(mDatas){
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            var banner_params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            var banner = TextView(parent.context)
            banner.layoutParams = banner_params
            banner.setTextColor(parent.context.getColor(R.color.RealWhiteColor))
            banner.textSize = 9f
            banner.maxLines = 1
            banner.gravity = Gravity.CENTER_VERTICAL

            return BannerViewHolder(banner)
        }

        override fun onBindView(
            holder: BannerViewHolder?,
            data: JsonElement?,
            position: Int,
            size: Int
        ) {
            if(data != null && holder?.imageView != null) holder?.imageView?.text ="发布了"+data!!.asJsonObject["text"].asString
        }

        inner class BannerViewHolder(var imageView: TextView) :
            RecyclerView.ViewHolder(imageView)
    }


    /**
     * Avatar banner: a rounded 7 dp image with a 1 dp border. An empty head_image falls back to
     * the default avatar resource; otherwise Glide loads the URL.
     */
    class RecenHeadBannerAdapter(mDatas: List<JsonObject?>?) :
        BannerAdapter<JsonElement?, RecenHeadBannerAdapter.BannerViewHolder>(mDatas){
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            var banner_params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            var banner = PrettyImageView(parent.context)
            banner.setRadius(ToolUtil.dip2px(parent.context,7.0))
            banner.setBorderWidth(ToolUtil.dip2px(1f))
            banner.layoutParams = banner_params
            return BannerViewHolder(banner)
        }

        override fun onBindView(
            holder: BannerViewHolder?,
            data: JsonElement?,
            position: Int,
            size: Int
        ) {
            if(data != null && holder != null){
                if( data.asJsonObject["head_image"].asString.length == 0){
                    holder.imageView.setImageResource(R.mipmap.me_user_nor)
                }else{
                    Glide.with(holder.imageView.context)
                        .load(data.asJsonObject["head_image"].asString)
                        .into(holder.imageView)
                }

            }
        }

        inner class BannerViewHolder(var imageView: PrettyImageView) :
            RecyclerView.ViewHolder(imageView)
    }

    /**
     * Turns the Monday=1 to Sunday=7 index from setDrawView into a short weekday label. Any value
     * outside 1 to 6 yields the Sunday label.
     */
    fun getWeekString(week : Int) : String{
        if(week == 1){
            return "周一"
        }else if(week == 2){
            return "周二"
        }else if(week == 3){
            return "周三"
        }else if(week == 4){
            return "周四"
        }else if(week == 5){
            return "周五"
        }else if(week == 6){
            return "周六"
        }else{
            return "周日"
        }
    }
}
