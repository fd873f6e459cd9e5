/*
 * Exercises the radar tab with the Backend stub. Each test opens MainActivity, switches to the tab
 * and waits for the first page of radar_history rows before tapping, scrolling or posting EventBus
 * codes. The channel selection reaches the fragment either through the drawer (`pick`) or through
 * CHANGE_RADAR_CHANNEL events (`channel`), and the tests check the list, the header, the
 * empty-state tips and the intents that follow. Edits to the stub's state show only after the next
 * load. `until` advances the main looper 50 ms per check so that replies, animations and the tap
 * guard can progress.
 */
package com.example.tanhuos.ui.radar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.*
import com.example.tanhuos.R
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.ui.user.MembersActivity
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The radar tab of MainActivity against the stub backend
@RunWith(RobolectricTestRunner::class)
class RadarFragmentTest {
    /**
     * Kept by each test instance: it is registered only in headerControls, while `stop` always
     * unregisters it.
     */
    class Recorder {
        val events = ArrayList<EventMessage>()
        @Subscribe fun on(event: EventMessage) { events.add(event) }
        /**
         * Returns the data of the newest event with that code, or null when none came.
         */
        fun last(code: Int) = events.lastOrNull { it.code == code }?.data
    }

    /**
     * A fresh controller per test; `stop` destroys it, and every test creates it first through
     * `open`.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val recorder = Recorder()
    private lateinit var a: MainActivity
    private val state: JsonObject get() = Backend.server.state
    private val list get() = a.findViewById<RecyclerView>(R.id.radar_list)
    private val refresh get() = a.findViewById<SmartRefreshLayout>(R.id.radar_refresh)

    @Before fun start() { Backend.reset() }

    @After fun stop() {
        EventBus.getDefault().unregister(recorder)
        controller.pause().stop().destroy()
        // System properties outlive the test, so the backend URL is put back after errorTips
        // points it elsewhere.
        System.setProperty("server_url", Backend.server.url)
    }

    // also lets the fake clock run (animations, layout, the 600 ms tap guard)
    private fun until(cond: () -> Boolean) = waitUntil(8000) { step(50); cond() }
    private fun step(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * `rows` is the expected first-page size, 10 by default; waiting for laid-out children as well
     * keeps `row` from finding no view holder.
     */
    private fun open(rows: Int = 10) {
        a = controller.setup().get()
        a.findViewById<View>(R.id.main_tab_radar).performClick()
        until { list.adapter!!.itemCount == rows && list.childCount > 0 }
    }
    private fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(id: Int) = text(a.window.decorView, id)
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun names(id: Int = R.id.radar_item_name) = (0 until list.childCount).map { text(list.getChildAt(it), id) }
    /**
     * Posts the ids as the only inner list of the event's outer list.
     */
    private fun channel(vararg ids: String) = EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, arrayListOf(arrayListOf(*ids)))
    private fun pick(i: Int) {
        // The drawer opens without animation; 100 ms lets its entries lay out, and 500 ms after
        // the tap lets the new channel's load start.
        a.mDrawer!!.openDrawer(GravityCompat.END, false)
        step(100)
        a.findViewById<LinearLayout>(R.id.main_drawer_list).getChildAt(i).performClick()
        step(500)
    }
    private fun started() = shadowOf(a).nextStartedActivity
    /**
     * The stub's history rows for one channel, used as expected counts.
     */
    private fun history(id: String) = state["radar_history"].asJsonArray.filter { it.asJsonObject["radar_id"].asString == id }

    @Test fun channelsAllPickedAndNone() {
        open()
        assertEquals("全部频道", text(R.id.radar_name))
        // With all channels selected, rows show their channel label; after picking entry 2
        // (channel 2), the header names it and the rows hide the label.
        assertEquals(setOf("贵州茅台自营店", "Nike SNKRS"), names(R.id.radar_item_channel).toSet())
        pick(2)
        until { list.adapter!!.itemCount == history("2").size }
        assertEquals("Nike SNKRS", text(R.id.radar_name))
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.radar_item_channel).visibility)
        // nobody followed: the intro banner runs, its button opens ChannelActivity
        state["radar_channels"].asJsonArray.forEach { it.asJsonObject.addProperty("follow", false) }
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        until { shown(R.id.no_channel_layout) }
        assertEquals(0, list.adapter!!.itemCount)
        // The first dot's fill grows during the intro banner's timed step, after which the banner
        // moves to page 1.
        val fill = (a.findViewById<LinearLayout>(R.id.radar_banner_dot).getChildAt(0) as LinearLayout).getChildAt(0)
        until { fill.layoutParams.width > 0 }
        until { a.findViewById<ViewPager>(R.id.radar_banner).currentItem == 1 }
        assertEquals("2.消息提醒", text(R.id.radar_banner_title))
        a.findViewById<View>(R.id.radar_banner_button).performClick()
        assertEquals(ChannelActivity::class.java.name, started().component!!.className)
    }

    @Test fun rowShowsItemAndOpensItsLink() {
        open()
        val r = row(0)
        assertEquals(listOf("飞天茅台 53度 500ml", "贵州茅台自营店", "1499"),
            listOf(R.id.radar_item_name, R.id.radar_item_channel, R.id.radar_item_price).map { text(r, it) })
        assertTrue(text(r, R.id.radar_item_time).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        r.performClick()
        val intent = started()
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://detail.tmall.com/item.htm?id=20739895092", intent.getStringExtra("url"))
    }

    @Test fun loadMoreAppendsRefreshReloadsEmptyPageTips() {
        open()
        // The second page holds three rows, making 13; a refresh goes back to the first 10.
        refresh.autoLoadMore()
        until { list.adapter!!.itemCount == 13 && refresh.state == RefreshState.None }
        assertTrue(refresh.autoRefresh())
        until { list.adapter!!.itemCount == 10 }
        // Shielding every channel-1 history row leaves that channel empty, so the empty tip points
        // to the shield list.
        history("1").forEach { state["shielded"].asJsonArray.add(it.asJsonObject["id"]) }
        channel("1", "贵州茅台自营店")
        until { shown(R.id.radar_not_register) }
        assertEquals("这里没有数据哦，建议检查【已屏蔽商品】", text(R.id.radar_tip))
        a.findViewById<View>(R.id.radar_register_button).performClick()
        assertEquals(ShieldListActivity::class.java.name, started().component!!.className)
    }

    @Test fun shieldPostsAndPopsOnlyTheFirstTime() {
        open()
        row(0).findViewById<View>(R.id.radar_item_shield).performClick()
        // The first shield shows a popup, and the id 501 reaches the stub.
        until { a.findViewById<View>(R.id.pop_view_text)?.isShown == true }
        assertTrue(text(R.id.pop_view_text).startsWith("此鞋款已被屏蔽"))
        assertEquals("知道啦", text(R.id.pop_view_button))
        a.findViewById<View>(R.id.pop_view_button).performClick()
        until { a.findViewById<View>(R.id.pop_view_text) == null }
        assertEquals("[\"501\"]", state["shielded"].toString())
        // After a refresh the shielded item is gone; the second shield posts its id but shows no
        // popup, even 500 ms later.
        refresh.autoRefresh()
        until { names()[0] == "Air Jordan 1 High OG 芝加哥" }
        row(1).findViewById<View>(R.id.radar_item_shield).performClick()
        until { state["shielded"].asJsonArray.size() == 2 }
        settle(500)
        assertNull(a.findViewById<View>(R.id.pop_view_text))
    }

    @Test fun smsLineOnTheFocusedMaotaiChannel() {
        open()
        // The SMS line shows on drawer entry 1 and hides on entry 0.
        pick(1)
        until { shown(R.id.radar_msg) }
        assertEquals("短信提醒同步推送", text(R.id.radar_msg_text))
        pick(0)
        assertFalse(shown(R.id.radar_msg))
    }

    @Test fun headerControls() {
        open()
        EventBus.getDefault().register(recorder)
        // The non-member tip links to MembersActivity, and its close button hides it.
        until { shown(R.id.radar_no_member_tip) }
        a.findViewById<View>(R.id.radar_no_member_tip_pay).performClick()
        assertEquals(MembersActivity::class.java.name, started().component!!.className)
        a.findViewById<View>(R.id.radar_no_member_tip_close).performClick()
        assertFalse(shown(R.id.radar_no_member_tip))
        val auto = a.findViewById<Switch>(R.id.auto_permissions)
        // The switch starts unchecked, and a tap opens the accessibility settings.
        assertFalse(auto.isChecked)
        auto.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        a.findViewById<View>(R.id.radar_menu_button).performClick()
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        until { a.window.decorView.draw(frame); a.mDrawer!!.isDrawerOpen(GravityCompat.END) }  // the slide runs per drawn frame
        a.mDrawer!!.closeDrawer(GravityCompat.END, false)
        // Scrolling 250dp posts RADAR_SCROLL_STATUS true.
        list.scrollBy(0, (250 * a.resources.displayMetrics.density).toInt())
        assertEquals(true, recorder.last(EventCode.RADAR_SCROLL_STATUS))
        // the radar tab again: back to the top, then (already there) a refresh
        a.findViewById<View>(R.id.main_tab_radar).performClick()
        until { list.computeVerticalScrollOffset() == 0 }
        assertEquals(false, recorder.last(EventCode.RADAR_SCROLL_STATUS))
        // 700 ms clears the tap guard so the second tab tap counts; the new first row shows that
        // the list was reloaded with 501 shielded.
        state["shielded"].asJsonArray.add("501")
        step(700)
        a.findViewById<View>(R.id.main_tab_radar).performClick()
        until { names()[0] != "飞天茅台 53度 500ml" }
    }

    // [[id]] lists are "all channels" even for one id; [] is "none"; leaving "none" hides the intro
    @Test fun channelEventCases() {
        // Counts the timers before opening, so that those added by the "none" events can be
        // singled out.
        val before = timers()
        open()
        channel("1")
        until { list.adapter!!.itemCount == history("1").size }
        assertEquals("全部频道", text(R.id.radar_name))
        assertEquals("贵州茅台自营店", text(row(0), R.id.radar_item_channel))
        EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, ArrayList<ArrayList<String>>())
        assertTrue(shown(R.id.no_channel_layout))
        assertEquals(0, list.adapter!!.itemCount)
        EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, ArrayList<ArrayList<String>>()) // one banner timer runs
        waitUntil { (timers() - before).size == 1 }
        // Two inner lists leave the "none" state: the intro hides at once and the full first page
        // loads.
        EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, arrayListOf(arrayListOf("1"), arrayListOf("2")))
        assertFalse(shown(R.id.no_channel_layout))
        until { list.adapter!!.itemCount == 10 }
    }

    // a full page keeps loading on; a short one ends it, until the list starts again
    @Test fun pagingEndsOnAShortPage() {
        open()
        assertTrue(refresh.autoLoadMore())
        until { list.adapter!!.itemCount == 13 && !refresh.isLoading }
        step(500)
        // After the three-row page no more is loaded and autoLoadMore refuses; a channel event
        // restarts the list, so loading is allowed again.
        assertFalse(refresh.autoLoadMore())
        EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, arrayListOf(arrayListOf("1"), arrayListOf("2")))
        until { list.adapter!!.itemCount == 10 && !refresh.isRefreshing }
        step(500)
        assertTrue(refresh.autoLoadMore())
    }

    @Test fun refreshWithin20SecondsOnlyRebinds() {
        open()
        // The first refresh reloads and drops 501; a second refresh right after it only rebinds,
        // so 502 stays in the list.
        state["shielded"].asJsonArray.add("501")
        refresh.autoRefresh()
        until { names()[0] == "Air Jordan 1 High OG 芝加哥" && !refresh.isRefreshing }
        state["shielded"].asJsonArray.add("502")
        refresh.autoRefresh()
        until { !refresh.isRefreshing }
        settle(500)
        assertEquals("Air Jordan 1 High OG 芝加哥", names()[0])
    }

    // an unknown host (an offline phone) tells of the lost connection; a refused connection of a failing network
    @Test fun errorTips() {
        open()
        // The .invalid domain never resolves, which gives the offline tip and icon; port 1 refuses
        // connections, which gives the failing-network tip without the register button.
        System.setProperty("server_url", "http://tanhuo.invalid")
        channel("1", "贵州茅台自营店")
        until { shown(R.id.radar_not_register) }
        assertEquals("网络断开连接，建议切换网络环境哦", text(R.id.radar_tip))
        assertEquals(R.mipmap.radar_no_connect, shadowOf(a.findViewById<ImageView>(R.id.radar_tip_icon).drawable).createdFromResId)
        System.setProperty("server_url", "http://127.0.0.1:1")
        channel("2", "Nike SNKRS")
        until { text(R.id.radar_tip).startsWith("网络似乎开小差了") }
        assertFalse(shown(R.id.radar_register_button))
    }

    // red when no messages are left; hidden when SMS push is off or the store is not focused
    @Test fun smsLineRules() {
        // With no messages left, the SMS line shows the 短信提醒余额不足 text in red.
        state.addProperty("msg_margin", 0)
        open()
        channel("1", "贵州茅台自营店")
        until { shown(R.id.radar_msg) && text(R.id.radar_msg_text) == "短信提醒余额不足" }
        assertEquals(a.getColor(R.color.RedColor), a.findViewById<TextView>(R.id.radar_msg_text).currentTextColor)
        // Pausing and resuming makes the screen reload the user, and msg_push false hides the
        // line.
        state["user"].asJsonObject.addProperty("msg_push", false)
        controller.pause().resume()
        until { !shown(R.id.radar_msg) }
        state["user"].asJsonObject.addProperty("msg_push", true)
        // With the first maotai entry unfocused and 3 messages left, the normal text comes back
        // first, and the line is hidden once the load settles.
        state["msg_radar"].asJsonObject["maotai"].asJsonArray[0].asJsonObject.addProperty("is_focus", false)
        state.addProperty("msg_margin", 3)
        controller.pause().resume()
        until { text(R.id.radar_msg_text) == "短信提醒同步推送" }
        settle(500)
        assertFalse(shown(R.id.radar_msg))
    }
}
