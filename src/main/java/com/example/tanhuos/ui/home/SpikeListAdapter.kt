/*
 * Binds a list of JSON rows in which rows with a "group" key render as time headers and all other
 * rows render as product cards. setData replaces the rows and sets type. onBindViewHolder uses
 * type, and ecomproductMap when type is 0, to choose each card's button state and text. Tapping a
 * card reports a normalized web URL through skipListener. Tapping the image or the button goes
 * through toSkip, which builds an app deep link and passes it to SkipUtil, or shows an install
 * toast.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.net.URLEncoder
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class SpikeListAdapter(private val context: SpikeFragment, val activity: BaseActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every row must be a JsonObject, because getItemViewType and onBindViewHolder both call
     * asJsonObject on it. setData clears and refills this list.
     */
    val listData = ArrayList<JsonElement>()
    /**
     * Only the first setData call with type 1 creates this timer, and its own task cancels it once
     * the activity is destroyed. The reference stays non-null after that, so later setData calls
     * never start a new one.
     */
    private var timer: Timer? = null
    /**
     * The default does nothing, so card taps are ignored until setSkipListener is called. The
     * arguments are the URL, public_time, goods_code (empty when absent) and the adapter position.
     */
    private var skipListener: (String,String,String,Int) -> Unit = { x,y,z,l -> }
    /**
     * Keyed by product_id as a string. Each value must be an object with a boolean is_book, and it
     * is read only when type is 0 to decide whether the card shows the booked state.
     */
    var ecomproductMap = JsonObject()
    /**
     * A value of 0 selects the booking layout, and any other value selects the expire_time/link
     * layout. Only 1 also starts the refresh timer.
     */
    var type = 0
    inner class ViewHold(mView: View) : RecyclerView.ViewHolder(mView) {
        val image_broder_view: View = mView.findViewById(R.id.image_broder_view)
        val image_view: PrettyImageView = mView.findViewById(R.id.image_view)
        val title_view: TextView = mView.findViewById(R.id.title_view)
        val channel_img: ImageView = mView.findViewById(R.id.channel_img)
        val chanel_name: TextView = mView.findViewById(R.id.chanel_name)
        val money_text: TextView = mView.findViewById(R.id.money_text)
        val date_text:TextView = mView.findViewById(R.id.date_text)
        val cut_time:TextView = mView.findViewById(R.id.cut_time)
        val notice_btn:TextView = mView.findViewById(R.id.notice_btn)
    }
    inner class GroupHold(mView: View) : RecyclerView.ViewHolder(mView) {
        val time_hour: TextView = mView.findViewById(R.id.time_hour)
    }
    /**
     * View type 1 inflates a product card, and any other value inflates a group header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(activity).inflate(R.layout.spike_list_item, parent, false)
            ViewHold(view)
        } else {
            val view = LayoutInflater.from(activity).inflate(R.layout.spike_item_group, parent, false)
            GroupHold(view)
        }
    }
    override fun getItemCount(): Int {
        return listData.size
    }
    /**
     * Only whether the group key is present matters, not its value.
     */
    override fun getItemViewType(position: Int): Int {
        val o = listData[position]
        return if (o.asJsonObject.has("group")) {
            0
        } else {
            1
        }
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = listData[position].asJsonObject
        if (holder.getItemViewType() == 0) {
            val hold = holder as GroupHold
            // A class_time of at least 8 characters is read at fixed offsets. For example, "05-21
            // 14" gives month 05, day 21 and time "14:00". Shorter values are shown unchanged.
            val element = item["class_time"]
            var str: SpannableString
            if(element.asString.length>=8){
                val calendar = Calendar.getInstance()
                val month = item["class_time"].asString.substring(0, 2)
                val day = item["class_time"].asString.substring(3, 5)
                val time = item["class_time"].asString.substring(6, 8) + ":00"
                str = SpannableString("")
                // Compares against the device's current date. Calendar months are zero-based,
                // hence the +1, and the year is not compared.
                if (month.toInt() == calendar[Calendar.MONTH]+1 && day.toInt() == calendar[Calendar.DAY_OF_MONTH]) {
                    str = SpannableString(time + "\n今天")
                }else{
                    val juliday = item["class_time"].asString.substring(0, 5)
                    // Tomorrow is the current time plus 86,400,000 ms (24 hours), formatted as
                    // MM-dd to match the first five characters of class_time. The next branch uses
                    // twice that offset for the day after.
                    val tomorrown = ToolUtil.formatterTime(System.currentTimeMillis() + 86400000, "MM-dd")
                    if (juliday==tomorrown){
                        str = SpannableString(time + "\n明天")
                    }else{
                        val juliday_1 = item["class_time"].asString.substring(0, 5)
                        val tomorrown_1 = ToolUtil.formatterTime(System.currentTimeMillis() + 86400000*2, "MM-dd")
                        if (juliday_1==tomorrown_1){
                            str = SpannableString(time + "\n后天")
                        }else{
                            str = SpannableString(time + "\n$month-$day")
                        }
                    }
                }
                // Sets the first five characters, which are always the HH:00 time, to 14 dp (the
                // true flag selects dip units). The label after the newline keeps the default
                // size.
                str.setSpan(AbsoluteSizeSpan(14, true), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                hold.time_hour.text = str
            }else{
                hold.time_hour.text = element.asString
            }
            // The header at position 0 is hidden. Other headers get a height of 40 dp and are made
            // visible again, because holders are recycled.
            if (position == 0){
                holder.itemView.layoutParams.height = ToolUtil.dip2px(activity, 20.0)
                holder.itemView.visibility = View.GONE
            }else{
                holder.itemView.layoutParams.height = ToolUtil.dip2px(activity, 40.0)
                holder.itemView.visibility = View.VISIBLE
            }
        } else {
            val hold = holder as ViewHold
            // Sizes, visibility and button color are reset to the default card state on every
            // bind. A recycled holder may still carry the 104 dp images, hidden views or highlight
            // color from an earlier row.
            hold.image_view.layoutParams.width = ToolUtil.dip2px(activity, 96.0)
            hold.image_view.layoutParams.height = ToolUtil.dip2px(activity, 96.0)
            hold.image_broder_view.layoutParams.height = ToolUtil.dip2px(activity, 96.0)
            hold.image_broder_view.layoutParams.width = ToolUtil.dip2px(activity, 96.0)
            hold.chanel_name.text = item["channel_name"].asString
            hold.title_view.maxLines = 2
            hold.title_view.text = item["product_name"].asString
            hold.money_text.text = item["price"].asString
            hold.cut_time.visibility = View.GONE
            hold.notice_btn.visibility = View.VISIBLE
            hold.date_text.visibility = View.VISIBLE
            hold.notice_btn.setTextColor(context.resources.getColorStateList(R.color.BlackColor))
            if (type == 0){
                // public_time has a space between date and time, and replacing it with T gives the
                // form passed to ToolUtil.timeToNow.
                hold.date_text.text = "| "+ ToolUtil.timeToNow(item["public_time"].asString.replace(" ","T"))
                // The labeled run lets the booked branch return early and skip the default setup
                // below. A card shows 取消订阅 only when product_id exists, has an entry in
                // ecomproductMap, and that entry's is_book is true.
                run notice@{
                    if (item["product_id"] != null){
                        if (ecomproductMap[item["product_id"].asString] != null){
                            val itemData = ecomproductMap[item["product_id"].asString]
                            val isBooked = itemData.asJsonObject["is_book"]
                            if(isBooked.asBoolean){
                                hold.notice_btn.text = "取消订阅"
                                hold.notice_btn.setTextColor(context.resources.getColorStateList(R.color.TabbarColor))
                                hold.notice_btn.clickWithTrigger {
                                    // false goes with the 取消订阅 label here, while the default
                                    // button passes true.
                                    context.ecomproductProduct(item["product_id"].asString,false)
                                }
                                return@notice
                            }
                        }
                    }
                    hold.notice_btn.text = "提醒我"
                    // A row without product_id can't be booked, so its tap does nothing.
                    hold.notice_btn.clickWithTrigger {
                        item["product_id"]?.let { context.ecomproductProduct(it.asString,true) }
                    }
                }
            }else{
                // Once expire_time has passed, the card shows characters 11 to 15 of expire_time,
                // which are the hour and minute, followed by 公布.
                if (ToolUtil.stringToTime(item["expire_time"].asString.replace(" ","T"))<System.currentTimeMillis()){
                    hold.date_text.text = "| "+ item["expire_time"].asString.substring(11,16)+"公布"
                    hold.notice_btn.text = "查看结果"
                }else{
                    // Unexpired rows with an "ing" key get a live countdown with larger images.
                    // Other unexpired rows show a start time and hide the button.
                    if (item.has("ing")){
                        hold.title_view.maxLines = 1
                        hold.image_view.layoutParams.width = ToolUtil.dip2px(activity, 104.0)
                        hold.image_view.layoutParams.height = ToolUtil.dip2px(activity, 104.0)
                        hold.image_broder_view.layoutParams.height = ToolUtil.dip2px(activity, 104.0)
                        hold.image_broder_view.layoutParams.width = ToolUtil.dip2px(activity, 104.0)
                        hold.date_text.visibility = View.GONE
                        hold.cut_time.visibility = View.VISIBLE
                        val mTime = System.currentTimeMillis()
                        // Remaining whole seconds. For example, 93,784 s gives day 1, hour 2,
                        // minute 3 and second 4, shown as 1天02时03分04秒后公布, and the day part is
                        // dropped when it is 0. The text only changes when the row is rebound,
                        // which the timer triggers every 500 ms.
                        val ss = (ToolUtil.stringToTime(item["expire_time"].asString.replace(" ", "T")) - mTime) / 1000
                        val day = ss / (24 * 3600)
                        if (day == 0L){
                            val hour = ss % (24 * 3600) / 3600
                            val minute = ss % 3600 / 60
                            val second = ss % 60
                            hold.cut_time.text = String.format("%02d时%02d分%02d秒后公布", hour, minute, second)
                        }else{
                            val hour = ss % (24 * 3600) / 3600
                            val minute = ss % 3600 / 60
                            val second = ss % 60
                            hold.cut_time.text = String.format("%d天%02d时%02d分%02d秒后公布",day, hour, minute, second)
                        }
                        hold.notice_btn.text = "去抽签"
                    }else{
                        hold.date_text.text = "| "+ ToolUtil.timeToNow(item["public_time"].asString.replace(" ","T"))+"开始"
                        hold.notice_btn.visibility = View.GONE
                    }
                }
                // Every non-zero type state gets this handler, including the one where the button
                // is hidden.
                hold.notice_btn.clickWithTrigger {
                    toSkip(listData[position].asJsonObject["link_urls"].asJsonArray)
                }
            }
            // Passing a Fragment to Glide.with ties these loads to that fragment's lifecycle.
            Glide.with(context).load(item["product_img_url"].asString).into(hold.image_view)
            Glide.with(context).load(item["channel_img_url"].asString).into(hold.channel_img)
            // A card tap is not opened here. It is turned into a web URL and reported through
            // skipListener.
            holder.itemView.clickWithTrigger {
                var url = listData[position].asJsonObject["link_urls"].asJsonArray[0].asString
                // For links containing item_id, the id is the text after the last "item_id=". For
                // example, an m.tb link ending item_id=123 becomes item.htm?id=123. A link with
                // item_id but neither m.tb nor jd.com reports nothing.
                if (url.contains("item_id")){
                    val id = url.split("item_id=").last()
                    val goods_code = if (listData[position].asJsonObject.has("goods_code")){
                        listData[position].asJsonObject["goods_code"].asString
                    }else{
                        ""
                    }
                    if(url.contains("m.tb")){
                        skipListener("https://item.taobao.com/item.htm?id="+id,item["public_time"].asString,goods_code,position)
                    }else if(url.contains("jd.com")){
                        skipListener("https://item.m.jd.com/product/"+id+".html",item["public_time"].asString,goods_code,position)
                    }
                }else{
                    // If the first link is neither taobao nor jd.com, the second link is tried,
                    // and the code falls back to the first if the second is missing or not one
                    // either.
                    url = if (!(url.contains("taobao")||url.contains("jd.com"))){
                        listData[position].asJsonObject["link_urls"].asJsonArray.elementAtOrNull(1)?.asString ?: url
                    }else{
                        url
                    }
                    url = if (!(url.contains("taobao")||url.contains("jd.com"))){
                        listData[position].asJsonObject["link_urls"].asJsonArray[0].asString
                    }else{
                        url
                    }
                    val goods_code = if (listData[position].asJsonObject.has("goods_code")){
                        listData[position].asJsonObject["goods_code"].asString
                    }else{
                        ""
                    }
                    skipListener(url,item["public_time"].asString,goods_code,position)
                }
            }
            hold.image_view.clickWithTrigger {
                toSkip(listData[position].asJsonObject["link_urls"].asJsonArray)
            }
        }
    }
    /**
     * Uses the first link unless it is an empty string, in which case it uses the last one. Every
     * branch calls SkipUtil.skip with "3", except links containing &user_name=gh_, which use "1".
     */
    fun toSkip(link_urls:JsonArray){
        val first = link_urls.first().asString
        var url = if (first.isNotEmpty()){
            first
        }else {
            link_urls.last().asString
        }
        if (url.contains("item_id")){
            if(url.contains("m.tb")){
                // The web URL is placed unencoded as the h5Url parameter.
                val iteminfo = "tbopen://m.taobao.com/tbopen/index.html?h5Url=$url"
                SkipUtil.skip("3", listOf(iteminfo),activity)
            }else if(url.contains("jd.com")){
                // Quotes and braces in the JSON params are percent-encoded by hand as %22, %7B and
                // %7D, and brackets as %5B and %5D. The URL inside is left as is.
                val iteminfo = "openApp.jdMobile://virtual?" + "params={\"category\":\"jump\",\"des\":\"m\",\"action\":\"to\",\"url\":\"$url\"}".replace("\"", "%22").replace("{", "%7B").replace("}", "%7D").replace("[", "%5B").replace("]", "%5D")
                SkipUtil.skip("3", listOf(iteminfo, ""), activity)
            }
        }else{
            if(url.contains("taobao")){
                var id = url.replace("https://item.taobao.com/item.htm?id=","")
                if (id.indexOf("&")>=0){
                    val i = id.indexOf("&")
                    id = id.substring(0,i)
                }
                if (url.contains("tmall_skip=1")){
                    val tmallSkip = "tmall://tmallclient/?" + ("{\"action\":\"item:id=" + id + "\"}").replace("\"", "%22").replace("{", "%7B").replace("}", "%7D").replace("[", "%5B").replace("]", "%5D")
                    SkipUtil.skip("3", listOf(tmallSkip),activity)
                }else{
                    val iteminfo = "taobao://item.taobao.com/item.htm?id=$id"
                    SkipUtil.skip("3", listOf(iteminfo, ""), activity)
                }
            }else if (url.contains("jd.com")){
                // Here URLEncoder encodes the whole JSON payload in UTF-8. The skuId is the URL
                // with the product path prefix and .html removed.
                url = URLEncoder.encode("{\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"" +url.replace("https://item.m.jd.com/product/", "").replace(".html","")+"\",\"sourceType\":\"JSHOP_SOURCE_TYPE\",\"sourceValue\":\"JSHOP_SOURCE_VALUE\"}", "utf-8")
                SkipUtil.skip("3", listOf("openApp.jdMobile://virtual?params=$url"), activity)
            }else if (url.contains("&user_name=gh_")){
                SkipUtil.skip("1", listOf(url),activity)
            } else {
                // Other links open only when some activity resolves the ACTION_VIEW intent.
                // Otherwise a known scheme prefix selects an install toast, and unrecognized
                // schemes show nothing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (checkAppInstalled(activity, intent)){
                    SkipUtil.skip("3", listOf(url),activity)
                }else{
                    if (url.contains("yanxuan://")){
                        ToolUtil.makeToast(activity, "请安装网易严选").show()
                    }else if (url.contains("youpin://")){
                        ToolUtil.makeToast(activity, "请安装小米有品").show()
                    }else if (url.contains("suning://")){
                        ToolUtil.makeToast(activity, "请安装苏宁易购").show()
                    }else if (url.contains("secoo://")){
                        ToolUtil.makeToast(activity, "请安装寺库奢侈品").show()
                    }else if (url.contains("kuaihe://")){
                        ToolUtil.makeToast(activity, "请安装1919吃喝").show()
                    }else if (url.contains("gome://")){
                        ToolUtil.makeToast(activity, "请安装真快乐").show()
                    }else if (url.contains("jiuxian://")){
                        ToolUtil.makeToast(activity, "请安装酒仙网").show()
                    }
                }
            }
        }
    }
    /**
     * An empty query result is treated as no installed app. On Android 11 and later, package
     * visibility rules can also hide apps that the manifest does not declare.
     */
    fun checkAppInstalled(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager
        val lists = packageManager.queryIntentActivities(intent, 0)
        return lists.isNotEmpty()
    }
    /**
     * type is stored before the redraw, because binding reads it.
     */
    fun setData(data: List<JsonElement>,mType:Int) {
        type = mType
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
        if (timer == null && type == 1){
            // Refresh the list every 500 ms so the countdowns stay current
            timer = Timer()
            // The first refresh runs at once and then repeats every 500 ms. TimerTask runs off the
            // main thread, so the refresh is posted to the UI thread. The timer ends with the activity.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (activity.isDestroyed) timer?.cancel() else activity.runOnUiThread {
                        this@SpikeListAdapter.notifyDataSetChanged()
                    }
                }
            }, 0, 500)
        }
    }
    /**
     * Replaces any earlier callback, so only one listener is kept.
     */
    fun setSkipListener( cb:(String,String,String,Int)->Unit){
        skipListener = cb
    }
}
