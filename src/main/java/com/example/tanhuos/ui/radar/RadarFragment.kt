/*
 * Drives the radar screen: a paged list of radar history for the selected channels, a three-page
 * intro banner shown when no channel is subscribed, and tip, member and SMS-reminder rows. A
 * CHANGE_RADAR_CHANNEL event in onMessage fills radarIds and calls getListData. loadRadarData then
 * pages through Api.getRadarHistory, using pageNum as a string counter that each success advances.
 * Pull-to-refresh and load-more feed the same path, and each request ends with a matching finish
 * call on the refresh layout. initTimer runs a 50 ms Timer that fills the banner dots and turns
 * the page every 4 seconds, while onResume loads user info before getSMSRadar decides whether the
 * SMS row appears.
 */
package com.example.tanhuos.ui.radar

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.AutoBuyService
import com.example.tanhuos.MainActivity
import com.example.tanhuos.MainApplication
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.RadarListItem
import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.ui.user.MembersActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Declared at file level, not in the class, so it is one slot shared by every RadarFragment
 * instance and reassigned on each onCreateView; all refresh and load callbacks below finish
 * through it.
 */
private lateinit var refreshVIew: SmartRefreshLayout

class RadarFragment : BaseFragment() {

    private lateinit var viewModel: RadarViewModel

    companion object {
        fun newInstance() = RadarFragment()
    }

    /**
     * Handed to RadarListViewAdapter at creation; this class never fills it directly and passes
     * new rows through the adapter's setData.
     */
    private var listData = ArrayList<RadarListItem>()
    private lateinit var listView: RecyclerView
    /**
     * Channel ids sent to Api.getRadarHistory; when empty, loadRadarData makes no request.
     * Refilled in all-channels mode, replaced by a one-element list for a single channel.
     */
    private var radarIds = ArrayList<String>()
    private lateinit var listAdpater: RadarListViewAdapter
    private lateinit var radarNameView: TextView
    /**
     * Names of SMS-focused channels with the suffix added, matched against radarName to decide
     * whether radar_msg shows.
     */
    private var smsRadarArray = mutableListOf<String>()
    private lateinit var radar_not_register: LinearLayout
    private lateinit var radarTipView: TextView
    private lateinit var radarTipIconView: ImageView
    private lateinit var radarTipButton: Button
    private lateinit var radar_msg_text: TextView
    private lateinit var radar_msg: LinearLayout
    private lateinit var radar_msg_img: ImageView
    private var radarName: String = "全部频道"
    /**
     * True after an empty first page or a failed load, so onHiddenChanged reloads when the
     * fragment is shown again; false after a successful load or an empty id list.
     */
    private var isRefresh: Boolean = false
    /**
     * Next page to request, as a decimal string; each success increments it and each fresh load
     * resets it to "1".
     */
    private var pageNum: String = "1"
    /**
     * Time in ms of the last real pull-to-refresh load; starting at 0 makes the first refresh
     * always reach the server.
     */
    private var preRefreshTime: Long = 0
    private var userInfo: UserInfoData? = null
    /**
     * True while scrollY is within 200 dip of the top; HOME_TAB_CLICK uses it to choose between
     * scrolling up and refreshing.
     */
    private var isScrollTop: Boolean = true
    /**
     * Running sum of the dy values from the scroll listener, not read back from the RecyclerView.
     */
    private var scrollY: Int = 0
    internal lateinit var bannerView: ViewPager
    internal lateinit var radar_banner_dot: LinearLayout
    /**
     * Only initTimer creates it, so it may be uninitialized; each cancel is guarded by
     * isInitialized or a try/catch.
     */
    internal lateinit var timer: Timer
    private lateinit var no_channel_layout : LinearLayout
    private lateinit var auto_permissions:Switch
    private lateinit var radarNoTip:View

    /**
     * Binds views and listeners but loads no data; the list fills only after a
     * CHANGE_RADAR_CHANNEL event.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.radar_home, container, false)
        listView = view.findViewById(R.id.radar_list)
        refreshVIew = view.findViewById(R.id.radar_refresh)
        listView.layoutManager = LinearLayoutManager(context)
        auto_permissions = view.findViewById(R.id.auto_permissions)
        listAdpater = RadarListViewAdapter(context!!, listData)
        listView.adapter = listAdpater
        radarNameView = view.findViewById(R.id.radar_name)
        radar_not_register = view.findViewById(R.id.radar_not_register)
        radarTipView = view.findViewById(R.id.radar_tip)
        radarTipIconView = view.findViewById(R.id.radar_tip_icon)
        radarTipButton = view.findViewById(R.id.radar_register_button)
        radar_msg = view.findViewById(R.id.radar_msg)
        radar_msg_img = view.findViewById(R.id.radar_msg_img)
        radar_msg_text = view.findViewById(R.id.radar_msg_text)
        no_channel_layout = view.findViewById(R.id.no_channel_layout)
        radar_banner_dot = view.findViewById(R.id.radar_banner_dot)
        val radar_banner_title = view.findViewById<TextView>(R.id.radar_banner_title)
        val radar_banner_desc = view.findViewById<TextView>(R.id.radar_banner_desc)
        val radar_banner_button = view.findViewById<TextView>(R.id.radar_banner_button)
        radar_banner_button.clickWithTrigger {
            context?.startActivity(Intent(context, ChannelActivity::class.java))
        }
        radar_banner_title.text = "1.订阅频道"
        radar_banner_desc.text = "选择你想要订阅的频道，开启监控啦\n "
        bannerView = view.findViewById(R.id.radar_banner)
        // Fixed three-page pager; each page is a new PrettyImageView added to the container, used
        // as its own page key and removed again in destroyItem.
        bannerView.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }

            override fun getCount(): Int {
                return 3
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val iv = PrettyImageView(context!!)
                iv.layoutParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context!!, 193.0), ToolUtil.dip2px(context!!, 214.0))
                iv.scaleType = ImageView.ScaleType.FIT_XY
                if (position == 0) {
                    iv.setImageResource(R.mipmap.radar_banner_1)
                } else if (position == 1) {
                    iv.setImageResource(R.mipmap.radar_banner_2)
                } else {
                    iv.setImageResource(R.mipmap.radar_banner_3)
                }
                container.addView(iv)
                return iv
            }
        }
        bannerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Each dot is a LinearLayout whose first child is the fill bar. Dots before the
            // selected page are filled to MATCH_PARENT, and the selected dot and later ones are
            // reset to width 0 for RadarBannerDotRunnable to grow. Example: page 2 fills dots 0
            // and 1 and empties dot 2.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    (radar_banner_dot.getChildAt(0) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(1) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(2) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    radar_banner_title.text = "1.订阅频道"
                    radar_banner_desc.text = "选择你想要订阅的频道，开启监控啦\n "
                } else if (position == 1) {
                    (radar_banner_dot.getChildAt(0) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(1) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(2) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    radar_banner_title.text = "2.消息提醒"
                    radar_banner_desc.text = "重磅上新、补货、突袭发售\n你需要的信息，第一时间推送给你"
                } else if (position == 2) {
                    (radar_banner_dot.getChildAt(0) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(1) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
                    (radar_banner_dot.getChildAt(2) as LinearLayout).getChildAt(0).layoutParams = LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT)
                    radar_banner_title.text = "3.跳转抢购"
                    radar_banner_desc.text = "点击推送消息，直达商品页面\n为心仪商品结账吧！"
                }
            }
        })

        // Opens the system accessibility settings; the switch state itself is recomputed in
        // onResume.
        auto_permissions.clickWithTrigger {
            val openAccess = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            (context as AppCompatActivity).startActivityForResult(openAccess, 1005)
        }
        radarTipButton.clickWithTrigger {
            context?.startActivity(Intent(context, ShieldListActivity::class.java))
        }
        val radarMenuButton = view.findViewById<ImageButton>(R.id.radar_menu_button)
        radarMenuButton.clickWithTrigger {
            val drawer = (activity as MainActivity).mDrawer
            drawer?.openDrawer(Gravity.END)
        }

        refreshVIew.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                pageNum = "1"
                // pageNum returns to "1" in both branches. Example: a refresh 15 s after the last
                // real load only calls refreshSimulation and finishes, while one 25 s after
                // reloads page 1.
                var nowTime = System.currentTimeMillis()
                // Reload from the server at most every 20 seconds, otherwise only simulate a refresh
                if (nowTime - preRefreshTime > 20000) {
                    preRefreshTime = System.currentTimeMillis()
                    getListData()
                } else {
                    listAdpater.refreshSimulation()
                    refreshVIew.finishRefresh()
                }
            }
        })
        // Load-more requests the current pageNum without jumping to the top.
        refreshVIew.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                getListData(true)
            }
        })

        // Posts the item id as rp_id. After the first successful shield, a one-time popup points
        // to the shielded-items setting; the "shield_first" preference defaults to true and is
        // then stored as false.
        listAdpater.setShieldListener { shieldId: String, isShield: Boolean ->
            HttpHelps.get().post("/radar/shield", hashMapOf("rp_id" to shieldId)).success {
                var is_first = PreferencesUtil.getBoolean("shield_first",true)
                if (is_first) {
                    ToolUtil.showPopView(activity!!,R.mipmap.rader_icon_massge_nor,"此鞋款已被屏蔽，不再显示此商品\n我的-设置-已屏蔽商品，即可取消屏蔽","知道啦")
                    PreferencesUtil.saveValue("shield_first",false)
                }
            }.setLifecycle(this@RadarFragment)
        }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A status event is posted on every scroll callback, true once the sum passes 200
                // dip. Example: two scrolls of 150 dip-equivalent pixels post true, and scrolling
                // back below the threshold posts false.
                scrollY += dy
                if (scrollY > ToolUtil.dip2px(MainApplication.instance(), 200.0)) {
                    EventBusUtils.post(EventCode.RADAR_SCROLL_STATUS, true)
                    isScrollTop = false
                } else {
                    EventBusUtils.post(EventCode.RADAR_SCROLL_STATUS, false)
                    isScrollTop = true
                }
            }
        })
        // Posted on every view creation; onMessage here handles only CHANGE_RADAR_CHANNEL and
        // HOME_TAB_CLICK.
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        radarNoTip = view.findViewById(R.id.radar_no_member_tip)
        // Closing only hides the tip until the next onResume, which shows it again for level 0
        // users.
        view.findViewById<View>(R.id.radar_no_member_tip_close).clickWithTrigger {
            radarNoTip.visibility = View.GONE
        }
        view.findViewById<View>(R.id.radar_no_member_tip_pay).clickWithTrigger {
            startActivity(Intent(activity,MembersActivity::class.java))
        }
        return view
    }

    /**
     * Restarts the banner animation from page 0 with fresh counters; onMessage calls it when the
     * channel list is empty.
     */
    fun initTimer() {
        // A timer from an earlier empty channel list is stopped first.
        if (this::timer.isInitialized) timer.cancel()
        timer = Timer()
        // The IntRef holders are shared with each RadarBannerDotRunnable, so a runnable reads the
        // values current when it runs on the UI thread, not those at posting time.
        val item = Ref.IntRef()
        item.element = 0
        val index = Ref.IntRef()
        index.element = 0
        // Animates the progress of the banner dots and moves to the next page every 4 seconds
        timer.schedule(object : TimerTask() {
            // Runs on the Timer thread, so each view change goes through runOnUiThread; with
            // activity null nothing is posted, but the counters still advance.
            override fun run() {
                index.element += 50
                // At +50 per 50 ms tick this holds every 80 ticks, i.e. every 4000 ms. Example:
                // index 4000 moves to page 1, 8000 to page 2, and 12000 back to 0 through the
                // modulo 3.
                if (index.element % 4000 == 0) {
                    item.element = (item.element + 1) % 3
                    // Changing currentItem fires onPageSelected above, which resets the dot fills
                    // for the new page.
                    activity?.runOnUiThread { bannerView.currentItem = item.element }
                } else {
                    // On the other 79 ticks only dot item.element is resized, from 50/4000 to
                    // 3950/4000 of its full width.
                    activity?.runOnUiThread(RadarBannerDotRunnable(this@RadarFragment, item, index))
                }
            }
        },0,50)
    }

    /**
     * Shows the radar_not_register panel with the given text and icon; the button, which opens
     * ShieldListActivity, appears only when showButton is true. The panel stays up until a load
     * that is not an empty first page, or the all-channels branch of onMessage, hides it.
     */
    private fun showTipView(msg: String, icon: Int, showButton: Boolean = false) {
        radarTipView.text = msg
        radarTipIconView.setImageDrawable(resources.getDrawable(icon))
        if (showButton) {
            radarTipButton.visibility = View.VISIBLE
        } else {
            radarTipButton.visibility = View.GONE
        }
        radar_not_register.visibility = View.VISIBLE
    }

    /**
     * A fresh load jumps the list to the top first, and load-more keeps the position. Callers
     * reset pageNum to "1" themselves before fresh loads.
     */
    private fun getListData(isMore:Boolean = false) {
        if (!isMore) {
            listView.scrollToPosition(0)
        }
        loadRadarData(isMore)

    }

    /**
     * isLoadMore only selects which finish call ends the layout animation; the requested page is
     * always pageNum.
     */
    private fun loadRadarData(isLoadMore:Boolean = false) {
        // No ids means nothing to fetch, but the pending refresh is still finished.
        if (radarIds.size == 0) {
            isRefresh = false
            refreshVIew.finishRefresh()
            return
        }
        Api.getRadarHistory(radarIds,pageNum)
                .success {
                    isRefresh = false
                    // The adapter gets pageNum before the increment below, so a first page arrives
                    // as "1".
                    listAdpater.setData(it,pageNum)
                    // An empty first page shows the tip with the shielded-items button and sets
                    // isRefresh for a reload on the next show.
                    if (pageNum == "1" && it.size == 0) {
                        isRefresh = true
                        var msg: String = "这里没有数据哦，建议检查【已屏蔽商品】"
                        showTipView(msg, R.mipmap.no_radar, true)
                    } else {
                        radar_not_register.visibility = View.GONE
                    }
                    // Pages hold up to 10 items. A short later page turns load-more off, while any
                    // first page turns it back on and clears no-more-data. Example: page "2"
                    // returning 7 items disables load-more, and pageNum becomes "3".
                    if (pageNum != "1" && it.size < 10) {
                        refreshVIew.setEnableLoadMore(false)
                    } else if (pageNum == "1") {
                        // A new first page (a refresh or another channel) loads on again.
                        refreshVIew.setEnableLoadMore(true)
                        refreshVIew.setNoMoreData(false)
                    }
                    pageNum = (pageNum.toInt()+1).toString()
                    // Fewer than 10 items ends the matching animation in the no-more-data state,
                    // so a short first page also shows no more data.
                    if (isLoadMore) {
                        if (it.size < 10) {
                            refreshVIew.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshVIew.finishLoadMore()
                        }
                    } else {
                        if (it.size < 10) {
                            refreshVIew.finishRefreshWithNoMoreData()
                        } else {
                            refreshVIew.finishRefresh()
                        }
                    }
                }
                .error {
                    // The false argument ends the animation as failed, and isRefresh makes
                    // onHiddenChanged retry page 1 later.
                    if (isLoadMore) {
                        refreshVIew.finishLoadMore(false)
                    } else {
                        refreshVIew.finishRefresh(false)
                    }
                    isRefresh = true
                    // Only a message containing this text gets the disconnected-network tip; every
                    // other error gets the generic retry tip, both without the button.
                    if (it.message.contains("No address associated")) {
                        showTipView("网络断开连接，建议切换网络环境哦", R.mipmap.radar_no_connect)
                    } else {
                        showTipView("网络似乎开小差了，建议稍后刷新重试哦\n我们正在积极响应", R.mipmap.radar_error)
                    }

                }
                .setLifecycle(this)
    }

    /**
     * Sends two independent requests whose responses may arrive in either order: the balance check
     * restyles radar_msg, and the channel list decides whether radar_msg is visible.
     */
    private fun getSMSRadar() {
        HttpHelps.get().getJsonObject("/user/msg_margin")
                .success {
                    var data = it.get("data")
                    // A positive margin shows the grey synced text, and zero or below shows the
                    // red low-balance text; asInt needs data to be numeric.
                    if (data.asInt > 0) {
                        radar_msg_img.imageTintList = resources.getColorStateList(R.color.GraryHeavyColor)
                        radar_msg_text.text = "短信提醒同步推送"
                        radar_msg_text.setTextColor(resources.getColor(R.color.GraryHeavyColor))
                    } else {
                        radar_msg_img.imageTintList = resources.getColorStateList(R.color.RedColor)
                        radar_msg_text.text = "短信提醒余额不足"
                        radar_msg_text.setTextColor(resources.getColor(R.color.RedColor))
                    }
                }
                .setLifecycle(this)
        // Cleared before the request is sent, so until the response arrives onMessage finds no
        // match and hides radar_msg.
        smsRadarArray.clear()
        HttpHelps.get().get_json("/user/msg_radar")
                .success {
                    // Reads data.maotai as an array of objects with is_focus and name, keeping
                    // only the focused ones.
                    val maotaiChannels = Gson().fromJson(it, JsonObject::class.java)
                            .get("data").asJsonObject.get("maotai").asJsonArray
                    if (maotaiChannels.size() > 0) {
                        for (i in 0..maotaiChannels.size() - 1) {
                            var isFocus = maotaiChannels.get(i).asJsonObject.get("is_focus")
                            if (isFocus.asBoolean) {
                                var sName = maotaiChannels.get(i).asJsonObject.get("name")
                                // The stored entry is matched against radarName as a whole string,
                                // suffix included.
                                smsRadarArray.add(sName.asString + "自营店")
                            }
                        }
                    }
                    // Needs both a matching current channel and msg_push true; a still-null
                    // userInfo compares as false, so the row stays hidden.
                    if (smsRadarArray.contains(radarName) && userInfo?.msg_push == true) {
                        radar_msg.visibility = View.VISIBLE
                    } else {
                        radar_msg.visibility = View.GONE
                    }
                }
                .setLifecycle(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(RadarViewModel::class.java)
    }

    /**
     * Reloads page 1 on becoming visible only if the last load ended empty or failed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (isRefresh) {
                pageNum = "1"
                getListData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The switch mirrors whether an AutoBuyService instance exists, so it updates after
        // returning from accessibility settings.
        auto_permissions.isChecked = (AutoBuyService.getInstance() != null)
        Api.getUserInfo().success {
            if (it.level > 0) {
                radarNoTip.visibility = View.GONE
            } else {
                radarNoTip.visibility = View.VISIBLE
            }
            // Stored before getSMSRadar runs because its visibility check reads userInfo.msg_push.
            userInfo = it
            getSMSRadar()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANGE_RADAR_CHANNEL) {
            // Data is a list of string lists. One-element entries [id] mean all channels, and a
            // two-element first entry [id, name] means one channel; only the first entry's size
            // decides. Example: [[a],[b]] loads a and b under the all-channels label, and [[a, N]]
            // loads only a under label N.
            var radarId = event.data as ArrayList<ArrayList<String>>
            if (radarId.size==0 || radarId[0].size==1) {
                //全部频道 或者全部选择
                radarIds.clear()
                radarId.forEach {
                    radarIds.add(it[0])
                }
                radarName = "全部频道"
                listAdpater.setAll(true)
                // With no ids, the empty-state layout and banner timer replace the list and the
                // adapter is cleared; getListData below then only finishes the refresh.
                if (radarIds.size==0) {
                    radar_not_register.visibility = View.GONE
                    no_channel_layout.visibility = View.VISIBLE
                    initTimer()
                    pageNum = "1"
                    listAdpater.setData(ArrayList(), pageNum)
                } else {
                    no_channel_layout.visibility = View.GONE
                    radar_not_register.visibility = View.GONE
                    // timer may never have been created, so the uninitialized-property exception
                    // is caught here rather than checked.
                    try {
                        timer.cancel()
                    } catch (e:Exception){

                    }
                }
                pageNum = "1"
                getListData()
            } else {
                // Single-channel mode swaps in a new one-element radarIds and leaves the
                // empty-state layout and timer unchanged.
                listAdpater.setAll(false)
                radarName = radarId[0][1]
                radarIds = arrayListOf(radarId[0][0])
                pageNum = "1"
                getListData()
            }
            radarNameView.text = radarName
            // Same rule as in getSMSRadar, checked again because radarName just changed.
            if (smsRadarArray.contains(radarName) && userInfo?.msg_push == true) {
                radar_msg.visibility = View.VISIBLE
            } else {
                radar_msg.visibility = View.GONE
            }
        }
        if (event.code == EventCode.HOME_TAB_CLICK) {
            var tab = event.data as String
            if (tab=="radar"){
                // A tap on the radar tab scrolls back to the top when scrolled down; near the top
                // it calls autoRefresh, which runs onRefresh and its 20 s limit.
                if (!isScrollTop){
                    listView.smoothScrollToPosition(0)
                }else{
                    pageNum = "1"
                    refreshVIew.autoRefresh()
                }
            }
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    /**
     * Stops the banner ticks so no more runnables are posted after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::timer.isInitialized) timer.cancel()
    }

}
