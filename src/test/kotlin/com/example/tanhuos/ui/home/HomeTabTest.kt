package com.example.tanhuos.ui.home

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.*
import com.example.tanhuos.R
import com.example.tanhuos.service.DownloadService
import com.example.tanhuos.ui.banni.BanniClassifyActivity
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.ui.monitoring.MonitoringInputActivity
import com.example.tanhuos.ui.settings.BellActivity
import com.example.tanhuos.ui.sms.SmsActivity
import com.example.tanhuos.ui.today.TodayListActivity
import com.example.tanhuos.utils.*
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale

// The device's geocoder: every fix is in `city`
@Implements(Geocoder::class)
class CityGeocoder {
    companion object { var city = ""; @JvmStatic @Implementation fun isPresent() = true }
    @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int) = listOf(Address(Locale.CHINA).apply { locality = city })
}

// MainActivity against the stub backend, on its first tab
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CityGeocoder::class])
abstract class HomeTestBase {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    lateinit var a: MainActivity
    val state: JsonObject get() = Backend.server.state

    @Before fun start() = Backend.reset()
    @After fun stop() { controller.pause().stop().destroy() }

    fun launch() { a = controller.setup().get() }
    fun <T : View> v(id: Int): T = a.findViewById(id)
    fun next() = shadowOf(a).nextStartedActivity
    fun tick(ms: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun res(v: View?) = shadowOf((v as? ImageView)?.drawable ?: v!!.background).createdFromResId
    fun refresh() { v<SmartRefreshLayout>(R.id.home_recyclerview_refresn_header).autoRefresh(); tick(1500) }
    fun names(row: ViewGroup) = (0 until row.childCount).map { ((row.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun locate(city: String) {
        CityGeocoder.city = city
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps"))
    }
}

class HomeTabTest : HomeTestBase() {

    @Test fun titlesAndEventSwitchPages() {
        launch()
        val pager = v<ViewPager>(R.id.home_page)
        val titles = listOf(R.id.home_title, R.id.canlendar_title, R.id.trans_title).map { v<TextView>(it) }
        fun selected(i: Int) {
            assertEquals(i, pager.currentItem)
            titles.forEachIndexed { j, t ->
                assertEquals(if (i == j) 20f else 16f, t.textSize / a.resources.displayMetrics.scaledDensity, 0.1f)
                assertEquals(a.getColor(if (i == j) R.color.BlackColor else R.color.GraryHeavyColor), t.currentTextColor)
            }
        }
        titles[2].performClick(); selected(2)
        titles[0].performClick(); selected(0)
        EventBusUtils.post(EventCode.CHANGE_TAN_HOME); selected(1)
    }

    @Test fun bannerShowsItemsAndOpensTheirUrl() {
        launch()
        val banner = v<Banner<JsonObject, HomeBannerHolder>>(R.id.home_banner)
        waitUntil { banner.adapter.realCount == 2 }
        tick()
        val page = (banner.viewPager2.getChildAt(0) as RecyclerView).getChildAt(0) as ImageView
        waitUntil { page.drawable != null }
        page.performClick()
        assertEquals("https://www.nike.com/cn/launch", next().getStringExtra("url"))
        state["customize"].asJsonObject["new_home_banner"].asJsonArray.run { while (size() > 0) remove(0) }
        refresh()
        waitUntil { banner.visibility == View.GONE }
    }

    @Test fun toolsRowOpensEachToolAndHidesTappedBadge() {
        launch()
        val tools = v<LinearLayout>(R.id.home_tools)
        waitUntil { tools.childCount == 7 && tools.getChildAt(0).findViewById<View>(R.id.home_sms_banner) != null }
        assertEquals(2, tools.getChildAt(0).findViewById<Banner<Any, ImageAdapter>>(R.id.home_sms_banner).adapter.realCount)
        val width = (ToolUtil.mScreenWidth(a).toInt() - ToolUtil.dip2px(a, 14.0)) / 7
        (0 until 7).forEach { assertEquals(width, tools.getChildAt(it).layoutParams.width) }
        val badge = { i: Int -> tools.getChildAt(i).findViewById<TextView>(R.id.home_sms_icon) }
        assertEquals(listOf("新", "hot"), (0 until 7).map(badge).filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        listOf(SmsActivity::class, BanniClassifyActivity::class, MonitoringInputActivity::class, SaleRankActivity::class,
            AllBrandActivity::class, TodayListActivity::class).forEachIndexed { i, c ->
            tools.getChildAt(i).performClick()
            assertEquals(c.java.name, next().component!!.className)
        }
        assertEquals(View.GONE, badge(2).visibility)
        assertEquals("hot", PreferencesUtil.getString("t14"))
        tools.getChildAt(6).performClick()
        assertEquals("请更新更新至最新版本app", ShadowToast.getTextOfLatestToast())
    }

    @Test fun drawChipsFilterCardsThatOpenTheirLink() {
        launch()
        val chips = v<LinearLayout>(R.id.home_darw_title_layout)
        val cards = v<LinearLayout>(R.id.home_darw_content_layout)
        waitUntil { chips.childCount == 5 && cards.childCount == 9 }
        val chip = { i: Int -> chips.getChildAt(i) as LinearLayout }
        assertEquals(R.mipmap.snrks_icon_default_, res(chip(0).getChildAt(0)))
        assertEquals(View.GONE, chip(4).getChildAt(0).visibility) // 得物 has no icon
        val first = cards.getChildAt(0)
        tick(500)
        assertNotSame(first, cards.getChildAt(0)) // rebuilt every 500 ms
        chip(2).performClick(); tick(500)
        assertEquals(listOf(R.drawable.radio_15_bg_red, R.mipmap.jd_icon_), listOf(res(chip(2)), res(chip(2).getChildAt(0))))
        assertEquals(2, cards.childCount)
        cards.getChildAt(1).performClick()
        assertEquals("https://item.m.jd.com/product/100006.html", next().getStringExtra("url"))
        chip(2).performClick(); tick(500)
        assertEquals(9, cards.childCount)
    }

    @Test fun hotCardsThenTidePlanCard() {
        launch()
        val hot = v<LinearLayout>(R.id.home_hot_liner_layout)
        waitUntil { hot.childCount == 3 }
        assertEquals(listOf("本周热门", "AJ1 芝加哥", "茅台专区", "", "Nike", "2024春季 第3周"), texts(hot))
        assertEquals(2, PreferencesUtilCache.getArray("home_calendar").size())
        hot.getChildAt(1).performClick()
        assertEquals("https://www.moutaichina.com", next().getStringExtra("url"))
        hot.getChildAt(2).performClick()
        assertEquals(AllBrandActivity::class.java.name, next().component!!.className)
    }

    @Test fun cityTabsLocatedFirstWithChannelsAndPinnedRow() {
        locate("上海市")
        state["areas"].asJsonArray[0].asJsonObject["热门"].asJsonArray.run {
            (5..9).forEach { add(JsonObject().apply { addProperty("area_id", "$it"); addProperty("name", "城市$it"); addProperty("focus", true) }) }
        }
        launch(); tick()
        val scroll = v<NestedScrollView>(R.id.home_scroll_view)
        val row = v<LinearLayout>(R.id.home_city_liner_layout)
        val copyRow = v<LinearLayout>(R.id.home_city_liner_layout_copy)
        val list = v<RecyclerView>(R.id.home_recyclerview)
        scroll.scrollTo(0, ToolUtil.dip2px(a, 30.0)) // cities load once scrolled past 20dp
        waitUntil { row.childCount == 8 && list.adapter!!.itemCount == 2 }
        assertEquals(listOf("上海", "北京", "杭州"), names(row).take(3))
        assertEquals(names(row), names(copyRow))
        assertEquals(View.VISIBLE, (row.getChildAt(0) as ViewGroup).getChildAt(0).visibility)
        assertEquals("2", PreferencesUtil.getString("location_last_city"))
        assertEquals(R.drawable.radio_4_bg_red, res(row.getChildAt(0)))
        row.getChildAt(1).performClick() // 北京
        waitUntil { list.adapter!!.itemCount == 3 }
        tick()
        (list.getChildAt(1).findViewById<ViewGroup>(R.id.city_goods_channels)).getChildAt(0).performClick()
        assertEquals("https://www.moutaichina.com/bj2", next().getStringExtra("url"))
        v<View>(R.id.home_add_city).performClick()
        assertEquals(CityActivity::class.java.name, next().component!!.className)
        scroll.scrollTo(0, scroll.getChildAt(0).height); tick()
        assertEquals(View.VISIBLE, v<View>(R.id.home_city_copy).visibility)
        (copyRow.parent as HorizontalScrollView).scrollTo(40, 0)
        assertEquals(40, (row.parent as HorizontalScrollView).scrollX)
        scroll.scrollTo(0, 0)
        (row.parent as HorizontalScrollView).scrollTo(10, 0)
        assertEquals(10, (copyRow.parent as HorizontalScrollView).scrollX)
    }

    @Test fun soundIconsFollowRingtonesAndOpenBell() {
        launch()
        val draw = v<ImageView>(R.id.draw_voice)
        val city = v<ImageView>(R.id.city_voice)
        waitUntil { city.drawable != null }
        assertEquals(listOf(R.mipmap.msg_off_, R.mipmap.msg_on_), listOf(res(draw), res(city)))
        draw.performClick()
        next().run { assertEquals(listOf(BellActivity::class.java.name, "6", "never.caf"), listOf(component!!.className, getStringExtra("scene"), getStringExtra("music"))) }
        city.performClick()
        next().run { assertEquals(listOf("3", "波点.caf"), listOf(getStringExtra("scene"), getStringExtra("music"))) }
        state["user"].asJsonObject["music"].asJsonObject.addProperty("3", "never.caf")
        EventBusUtils.post(EventCode.UPDATE_HOME_VOICE)
        waitUntil { res(city) == R.mipmap.msg_off_ }
        EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
        waitUntil { v<LinearLayout>(R.id.home_city_liner_layout).childCount == 3 }
    }

    @Test fun refreshAtMostEvery10sAndTabClickScrollsUp() {
        launch()
        val banner = v<Banner<JsonObject, HomeBannerHolder>>(R.id.home_banner)
        val scroll = v<NestedScrollView>(R.id.home_scroll_view)
        waitUntil { banner.adapter.realCount == 2 }
        val banners = state["customize"].asJsonObject["new_home_banner"].asJsonArray
        banners.remove(1)
        EventBusUtils.post(EventCode.HOME_TAB_CLICK, "home") // at the top: refreshes
        tick(1500)
        waitUntil { banner.adapter.realCount == 1 }
        tick(); scroll.scrollTo(0, 200)
        EventBusUtils.post(EventCode.HOME_TAB_CLICK, "home")
        assertEquals(0, scroll.scrollY)
        banners.add(banners[0])
        refresh(); settle()
        assertEquals(1, banner.adapter.realCount)
        assertEquals(RefreshState.None, v<SmartRefreshLayout>(R.id.home_recyclerview_refresn_header).state)
    }

    @Test fun calendarPageLoadsEachMonthOnce() {
        launch()
        v<View>(R.id.canlendar_title).performClick(); tick()
        val months = v<LinearLayout>(R.id.calendar_months_all)
        val pager = v<ViewPager>(R.id.calendar_page)
        val label = { i: Int -> ((months.getChildAt(i) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView }
        assertEquals(13, months.childCount)
        assertEquals("${Calendar.getInstance()[Calendar.MONTH] + 1}", label(6).text)
        assertEquals(a.getColor(R.color.RedColor), label(6).currentTextColor)
        val current = pager.getChildAt(0)
        val list = current.findViewById<CalendarListView>(R.id.calendar_page_item)
        waitUntil { list.visibility == View.VISIBLE }
        assertEquals(View.GONE, current.findViewById<View>(R.id.calendar_loading).visibility)
        assertTrue((0 until list.expandableListAdapter.groupCount).all { list.isGroupExpanded(it) })
        months.getChildAt(12).performClick(); tick()
        assertEquals(a.getColor(R.color.RedColor), label(12).currentTextColor)
        waitUntil { pager.getChildAt(0).findViewById<View>(R.id.calendar_no_data).visibility == View.VISIBLE }
        months.getChildAt(6).performClick(); tick()
        assertSame(current, pager.getChildAt(0))
    }

    @Test fun transPageIsTheMallView() {
        launch()
        v<View>(R.id.trans_title).performClick(); tick()
        assertTrue("交易" in texts(v<ViewPager>(R.id.home_page)))
    }

    @Test fun upgradeDownloadsOnlyNewerVersion() {
        state["customize"].asJsonObject["app_version"].asJsonArray.add(JsonObject().apply {
            add("value", JsonObject().apply { addProperty("version", "1.2.4") })
        })
        launch(); settle()
        val intent = shadowOf(a.application).nextStartedService
        assertEquals(listOf(DownloadService::class.java.name, "124"), listOf(intent.component!!.className, intent.getStringExtra("version")))
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        waitUntil { File(a.cacheDir, "tanhuo_124.apk").length() > 0 }
        state["customize"].asJsonObject["app_version"].asJsonArray.remove(2)
        ToolUtil.checkUpgrade(a); settle()
        assertNull(shadowOf(a.application).nextStartedService)
    }
}
