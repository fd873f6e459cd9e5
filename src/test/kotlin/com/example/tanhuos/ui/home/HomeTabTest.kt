/*
 * Drives the home screen of MainActivity under Robolectric against the Backend stub, whose JSON
 * `state` each test edits before or between loads to choose what the screen receives. HomeTestBase
 * owns one activity controller per test. `launch` runs the full lifecycle, and the view getters
 * look their views up again on each access. `tick`, `refresh` and `waitUntil` advance the main
 * looper's clock so that replies, debounces and timers take effect. The CityGeocoder shadow
 * answers every geocoder lookup with the city that `locate` stored, so `locate` must run before
 * `launch`; each test then taps views or posts EventBus codes and checks the views, started
 * intents, toasts and saved preferences that follow.
 */
package com.example.tanhuos.ui.home

import android.location.*
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.*
import com.example.tanhuos.R
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.utils.*
import com.google.gson.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.youth.banner.Banner
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.*

// The device's geocoder: every fix is in `city`
@Implements(Geocoder::class)
class CityGeocoder {
    // `city` is shared static state written only by `locate`, and `isPresent` returning true
    // reports a geocoder as available.
    companion object { var city = ""; @JvmStatic @Implementation fun isPresent() = true }
    // Coordinates and the result limit are ignored: any lookup returns exactly one Address whose
    // locality is the current `city`, for example 上海市 after `locate("上海市")`.
    @Implementation fun getFromLocation(lat: Double, lon: Double, n: Int) = listOf(Address(Locale.CHINA).apply { locality = city })
}

/**
 * Base for the home tests: it holds the controller and the helper steps the tests combine, and
 * being abstract it runs no tests itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CityGeocoder::class])
abstract class HomeTestBase {
    /**
     * Built but not created here; JUnit makes a new instance per test, so each test gets its own
     * activity, which only `launch` brings up.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Set by `launch`; the view getters and helpers throw if used before it.
     */
    lateinit var a: MainActivity
    /**
     * The live backend document: edits made here change the replies of later requests, so they
     * must come before the load they should affect.
     */
    val state: JsonObject get() = Backend.server.state
    /**
     * These are getters, not stored values: each access searches the current view tree, so they
     * still find views after a fragment rebuilds its layout.
     */
    val banner get() = v<Banner<JsonObject, HomeBannerHolder>>(R.id.home_banner)
    val scroll get() = v<NestedScrollView>(R.id.home_scroll_view)
    val refresher get() = v<SmartRefreshLayout>(R.id.home_recyclerview_refresn_header)

    @Before fun start() = Backend.reset()
    /**
     * Tears down only an activity still alive, because drawChipsFilterCards already destroys its
     * own.
     */
    @After fun stop() { if (!controller.get().isDestroyed) controller.pause().stop().destroy() }

    /**
     * `setup` runs create, start, post-create and resume and makes the window visible, so the home
     * views exist once this returns.
     */
    fun launch() { a = controller.setup().get() }
    fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * Both take the next queued started intent from the activity's shadow and remove it; with none
     * queued the shadow gives null and these throw.
     */
    fun url() = shadowOf(a).nextStartedActivity.getStringExtra("url")
    fun started() = shadowOf(a).nextStartedActivity.component!!.shortClassName
    /**
     * Moves the main looper's clock forward and runs everything due by then, 700 ms by default.
     */
    fun tick(ms: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns the resource id a drawable was inflated from: an ImageView's own drawable, or else
     * the view's background, such as a chip's selected background.
     */
    fun res(v: View) = shadowOf((v as? ImageView)?.drawable ?: v.background).createdFromResId
    /**
     * Starts the refresh animation and lets 1.5 s pass so that the refresh request and its closing
     * can complete.
     */
    fun refresh() { refresher.autoRefresh(); tick(1500) }
    fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    /**
     * Collects visible text depth-first. A view that is INVISIBLE or GONE drops its whole subtree.
     * A TextView gives its text even when empty, a group concatenates its children's texts, and
     * any other view gives nothing, which is why an empty string can appear in
     * hotCardsAndTidePlan.
     */
    fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList()
        else if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.kids()?.flatMap { texts(it) } ?: emptyList()
    /**
     * It sets the geocoder's answer, grants fine location and gives the location manager a last
     * known GPS fix at default coordinates, which CityGeocoder ignores anyway.
     */
    fun locate(city: String) {
        CityGeocoder.city = city
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", Location("gps"))
    }
}

class HomeTabTest : HomeTestBase() {

    /**
     * Titles 0, 1 and 2 map to pager pages 0, 1 and 2; the selected title has text size 20 and
     * black, the others 16 and grey, and a CHANGE_TAN_HOME event selects page 1 with no tap.
     */
    @Test fun titlesSwitchPages() {
        launch()
        val titles = listOf(R.id.home_title, R.id.canlendar_title, R.id.trans_title).map { v<TextView>(it) }
        fun selected(i: Int) {
            assertEquals(i, v<ViewPager>(R.id.home_page).currentItem)
            titles.forEachIndexed { j, t ->
                assertEquals(if (i == j) 20f else 16f, t.textSize, 0.1f)
                assertEquals(a.getColor(if (i == j) R.color.BlackColor else R.color.GraryHeavyColor), t.currentTextColor)
            }
        }
        titles[2].performClick(); selected(2)
        titles[0].performClick(); selected(0)
        EventBusUtils.post(EventCode.CHANGE_TAN_HOME); selected(1)
    }

    // a recreated view (detach, attach) shows its own new pages
    @Test fun homeViewRecreated() {
        launch()
        // The first fragment is taken as the home fragment: detaching it destroys its view,
        // attaching it builds a new one, and the tick lets that finish.
        val home = a.supportFragmentManager.fragments[0]
        val old = v<View>(R.id.home_scroll_view)
        a.supportFragmentManager.beginTransaction().detach(home).commitNow()
        a.supportFragmentManager.beginTransaction().attach(home).commitNow(); tick()
        val shown = v<View>(R.id.home_scroll_view)
        assertTrue(shown.isAttachedToWindow && shown !== old)
    }

    /**
     * The backend serves two banners; the visible page is found through the ViewPager2's inner
     * RecyclerView, because the pages live there and not in the banner view itself.
     */
    @Test fun bannerImagesOpenUrl() {
        launch()
        waitUntil { banner.adapter.realCount == 2 }; tick()
        val page = (banner.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(banner.currentItem)!!.itemView as ImageView
        // The click is checked only after the image has loaded.
        waitUntil { page.drawable != null }
        page.performClick()
        assertEquals("https://www.nike.com/cn/launch", url())
        // An empty banner array on the next refresh hides the banner, and the refresh must still
        // return to None.
        state["customize"].asJsonObject.add("new_home_banner", JsonArray())
        refresh()
        waitUntil { banner.visibility == View.GONE }
        tick(); assertEquals(RefreshState.None, refresher.state)
    }

    @Test fun refreshEndsWhenTheBannerFails() {
        launch(); settle()
        // Port 1 on localhost refuses connections, so every request after this fails; the refresh
        // must still end in None.
        System.setProperty("server_url", "http://127.0.0.1:1")
        refresh(); settle(); tick()
        assertEquals(RefreshState.None, refresher.state)
    }

    @Test fun toolsOpenTheirScreens() {
        launch()
        val tools = v<ViewGroup>(R.id.home_tools)
        // Seven tools are expected: the first holds a two-item rotating banner, and all of them
        // share one width.
        waitUntil { tools.childCount == 7 }
        assertEquals(2, tools.getChildAt(0).findViewById<Banner<Any, ImageAdapter>>(R.id.home_sms_banner).adapter.realCount)
        assertEquals(1, tools.kids().map { it.layoutParams.width }.toSet().size)
        // The third tool shows a badge before the taps below; after the six taps it is hidden and
        // the preference t14 holds "hot".
        val badge = tools.getChildAt(2).findViewById<View>(R.id.home_sms_icon)
        assertTrue(badge.isShown)
        // Each of the first six tools starts the named activity; class names are compared relative
        // to the app package, hence the leading dot.
        listOf("sms.Sms", "banni.BanniClassify", "monitoring.MonitoringInput", "home.SaleRank", "home.AllBrand", "today.TodayList").forEachIndexed { i, c ->
            tools.getChildAt(i).performClick()
            assertEquals(".ui.${c}Activity", started())
        }
        assertFalse(badge.isShown)
        assertEquals("hot", PreferencesUtil.getString("t14"))
        // The seventh tool starts nothing and only shows a toast.
        tools.getChildAt(6).performClick()
        assertEquals("请更新更新至最新版本app", ShadowToast.getTextOfLatestToast())
    }

    @Test fun drawChipsFilterCards() {
        launch()
        val chips = v<ViewGroup>(R.id.home_darw_title_layout)
        val cards = v<ViewGroup>(R.id.home_darw_content_layout)
        val chip = { i: Int -> chips.getChildAt(i) as ViewGroup }
        // Five chips and nine draw cards come from the backend; the first chip's icon is the
        // default resource while it is not selected.
        waitUntil { chips.childCount == 5 && cards.childCount == 9 }
        assertEquals(R.mipmap.snrks_icon_default_, res(chip(0).getChildAt(0)))
        // Finds the card whose visible text includes the remaining-time label and, inside it, the
        // TextView made only of digits and colons, such as 01:23:45.
        val countdown = cards.kids().map { it as ViewGroup }.first { "抽签剩余时间" in texts(it) }.kids()
            .filterIsInstance<TextView>().first { it.text.matches(Regex("[\\d:]+")) }
        assertEquals(View.TEXT_ALIGNMENT_CENTER, countdown.textAlignment)
        val first = cards.getChildAt(0)
        tick(500)
        assertNotSame(first, cards.getChildAt(0)) // rebuilt every 500 ms
        // Selecting the third chip gives it the red background and its colored icon and filters
        // the cards to 2; tapping it again clears the filter back to 9.
        chip(2).performClick(); tick(500) // 京东
        assertEquals(listOf(R.drawable.radio_15_bg_red, R.mipmap.jd_icon_, 2), listOf(res(chip(2)), res(chip(2).getChildAt(0)), cards.childCount))
        // Card index 1 of the filtered cards opens its item link through the `url` extra.
        cards.getChildAt(1).performClick()
        assertEquals("https://item.m.jd.com/product/100006.html", url())
        chip(2).performClick(); tick(500)
        assertEquals(9, cards.childCount)
        controller.pause().stop().destroy() // the loop ends with the activity
        // Three rebuild periods pass with no new card.
        val last = cards.getChildAt(0)
        tick(1500)
        assertSame(last, cards.getChildAt(0))
    }

    @Test fun hotCardsAndTidePlan() {
        launch()
        val hot = v<ViewGroup>(R.id.home_hot_liner_layout)
        // Three hot cards are expected, their visible texts flattened in order, and the tide-plan
        // data is cached under home_calendar with two entries.
        waitUntil { hot.childCount == 3 }
        assertEquals(listOf("本周热门", "AJ1 芝加哥", "茅台专区", "", "Nike", "2024春季 第3周"), texts(hot))
        assertEquals(2, PreferencesUtilCache.getArray("home_calendar").size())
        // The second card opens its link, and the third opens the brand list.
        hot.getChildAt(1).performClick()
        assertEquals("https://www.moutaichina.com", url())
        hot.getChildAt(2).performClick()
        assertEquals(".ui.home.AllBrandActivity", started())
    }

    @Test fun cityTabsAndPinnedRow() {
        // Adds an area group Z with 20 followed cities, ids 5 to 24, so the city row is wider than
        // the screen; `locate` then makes 上海 the first tab and saves its area id 2 as
        // location_last_city.
        state["areas"].asJsonArray.add(Gson().toJsonTree(mapOf("Z" to (5..24).map { mapOf("area_id" to "$it", "name" to "城$it", "focus" to true) })))
        state["city_channels"].asJsonObject["2"].asJsonArray.run { repeat(5) { add(get(1)) } } // a long urgent row
        locate("上海市"); launch(); tick()
        val row = v<ViewGroup>(R.id.home_city_liner_layout)
        val copy = v<ViewGroup>(R.id.home_city_liner_layout_copy)
        val list = v<RecyclerView>(R.id.home_recyclerview)
        scroll.scrollTo(0, 60) // cities load once scrolled past 20dp
        // The list shows two items once the cities load; picking 北京 below makes three.
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("上海", "北京", "杭州", "城5"), texts(copy).take(4))
        // The pinned copy row must show the same tabs as the row inside the page.
        assertEquals(texts(copy), texts(row))
        assertEquals(listOf(R.drawable.radio_4_bg_red, "2"), listOf(res(row.getChildAt(0)), PreferencesUtil.getString("location_last_city")))
        // Scrolled to the end, the pinned copy is shown, and the two rows' horizontal positions
        // follow each other both ways: 40 set on the copy, 10 set on the row.
        tick(); scroll.scrollTo(0, 9999); tick()
        assertTrue(copy.isShown)
        (copy.parent as View).scrollTo(40, 0)
        assertEquals(40, (row.parent as View).scrollX)
        scroll.scrollTo(0, 0)
        (row.parent as View).scrollTo(10, 0)
        assertEquals(10, (copy.parent as View).scrollX)
        row.getChildAt(1).performClick() // 北京
        waitUntil { list.adapter!!.itemCount == 3 }; tick()
        // The first channel button of the second list item opens its link through the `url` extra.
        list.getChildAt(1).findViewById<ViewGroup>(R.id.city_goods_channels).getChildAt(0).performClick()
        assertEquals("https://www.moutaichina.com/bj2", url())
        // The pinned copy's add button opens CityActivity.
        v<View>(R.id.home_add_city_copy).performClick()
        assertEquals(".ui.home.CityActivity", started())
    }

    // a tap while the cities reload keeps the old tabs; the reload then selects the first city
    @Test fun cityTapWhileCitiesReload() {
        // Cities load once the page scrolls past 20dp, and the test waits for three tabs before
        // the reload starts.
        launch(); scroll.scrollTo(0, 60)
        val row = v<ViewGroup>(R.id.home_city_liner_layout)
        waitUntil { row.childCount == 3 }; tick()
        EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
        row.getChildAt(1).performClick()
        assertEquals(R.drawable.radio_4_bg_red, res(row.getChildAt(1)))
        waitUntil { res(row.getChildAt(0)) == R.drawable.radio_4_bg_red }
    }

    @Test fun soundIcons() {
        System.setProperty("server_url", "http://127.0.0.1:1") // the user info fails: the default sound
        launch(); settle()
        val (draw, city) = listOf(R.id.draw_voice, R.id.city_voice).map { v<ImageView>(it) }
        city.performClick()
        // With the user info failing, the city voice button passes 波点.caf as `music`.
        assertEquals("波点.caf", shadowOf(a).nextStartedActivity.getStringExtra("music"))
        // After the backend is reset, UPDATE_HOME_VOICE reloads the user. The draw icon then shows
        // off and the city icon on, and the draw button passes scene 6 with never.caf.
        Backend.reset()
        EventBusUtils.post(EventCode.UPDATE_HOME_VOICE)
        waitUntil { city.drawable != null }
        assertEquals(listOf(R.mipmap.msg_off_, R.mipmap.msg_on_), listOf(res(draw), res(city)))
        draw.performClick()
        shadowOf(a).nextStartedActivity.run { assertEquals(listOf("6", "never.caf"), listOf(getStringExtra("scene"), getStringExtra("music"))) }
        // Setting music key 3 to never.caf and reloading turns the city icon off, matching the
        // draw icon that already had never.caf.
        state["user"].asJsonObject["music"].asJsonObject.addProperty("3", "never.caf")
        EventBusUtils.post(EventCode.UPDATE_HOME_VOICE)
        waitUntil { res(city) == R.mipmap.msg_off_ }
    }

    @Test fun refreshAndTabClick() {
        launch()
        waitUntil { banner.adapter.realCount == 2 }
        // With one banner removed, the refresh shows as a count of 1.
        val banners = state["customize"].asJsonObject["new_home_banner"].asJsonArray
        banners.remove(1)
        EventBusUtils.post(EventCode.HOME_TAB_CLICK, "home") // at the top: refreshes
        tick(1500)
        waitUntil { banner.adapter.realCount == 1 }
        // With the page scrolled to 200, a tab click only scrolls back to 0.
        tick(); scroll.scrollTo(0, 200)
        EventBusUtils.post(EventCode.HOME_TAB_CLICK, "home")
        assertEquals(0, scroll.scrollY)
        // The backend has two banners again, yet the count stays 1, showing that no banner request
        // was made.
        banners.add(banners[0])
        refresh(); settle(); tick() // within 10 s: only closes
        assertEquals(listOf(1, RefreshState.None), listOf(banner.adapter.realCount, refresher.state))
    }

    @Test fun calendarMonthPages() {
        launch()
        // Page 1 holds the calendar; its first pager child is kept so that its reuse can be
        // checked later.
        v<View>(R.id.canlendar_title).performClick(); tick()
        val months = v<ViewGroup>(R.id.calendar_months_all)
        val page = { v<ViewPager>(R.id.calendar_page).getChildAt(0) }
        val first = page()
        val list = first.findViewById<CalendarListView>(R.id.calendar_page_item)
        waitUntil { list.isShown }
        // Month header 6 shows its label in red, and every group of the first page's list starts
        // expanded.
        assertEquals(a.getColor(R.color.RedColor), (((months.getChildAt(6) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).currentTextColor)
        assertTrue((0 until list.expandableListAdapter.groupCount).all { list.isGroupExpanded(it) })
        // Month 12 shows the no-data view; going back to month 6 must bring back the same page
        // view, not a new one.
        months.getChildAt(12).performClick(); tick()
        waitUntil { page().findViewById<View>(R.id.calendar_no_data).isShown }
        months.getChildAt(6).performClick(); tick()
        assertSame(first, page())
    }

    @Test fun transPage() {
        launch()
        // The trans title shows page 2, whose visible text contains 交易.
        v<View>(R.id.trans_title).performClick(); tick()
        assertTrue("交易" in texts(v(R.id.home_page)))
    }

    @Test fun upgradeCheck() {
        val versions = state["customize"].asJsonObject["app_version"].asJsonArray
        // A third version entry 1.2.4 makes the launch check start DownloadService with the dots
        // removed: "1.2.4" becomes "124".
        versions.add(Gson().toJsonTree(mapOf("value" to mapOf("version" to "1.2.4"))))
        launch(); settle()
        shadowOf(a.application).nextStartedService.run { assertEquals(listOf(".service.DownloadService", "124"), listOf(component!!.shortClassName, getStringExtra("version"))) }
        // Index 2 is the entry added above; without it, the manual check starts no service.
        versions.remove(2)
        ToolUtil.checkUpgrade(a); settle()
        assertNull(shadowOf(a.application).nextStartedService)
    }
}
