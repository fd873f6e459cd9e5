/*
 * Checks the release-reminder lists against the Backend stub: TodayListActivity's list built by
 * SpikeListAdapter, and MyNoticeListActivity's list of the user's reminders. Each test edits the
 * stub's booklist or book_map and opens a screen. Its rows are found by title among the
 * RecyclerView's laid-out children, tapped past the tap debounce, and the test waits for the
 * button text and the stub's book_map to agree. The Recorder, registered on the default EventBus
 * only where needed, captures the codes the screens post, and the link tests read the intents
 * queued on the application.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.settle
import com.example.tanhuos.timers
import com.example.tanhuos.ui.today.TodayListActivity
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.ToolUtil
import com.example.tanhuos.waitUntil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The 3000dp-tall screen lets the RecyclerView lay out every row at once, which `row` needs
 * because it searches only attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class SpikeAndNoticeTest {
    /**
     * The test that registers it must unregister it, since the default EventBus outlives a test.
     */
    class Recorder {
        val codes = ArrayList<Int>()
        @Subscribe fun on(e: EventMessage) { codes.add(e.code) }
    }

    @Before fun start() { Backend.reset() }

    /**
     * Set by `today`; spikeType1ShowsResultCountdownOrStart uses it to destroy the screen.
     */
    private lateinit var controller: ActivityController<TodayListActivity>

    /**
     * A non-null `type` becomes the `type` extra, and the type-0 test opens the screen without it;
     * the method returns once at least one row is laid out.
     */
    private fun today(type: Int? = null): RecyclerView {
        val intent = Intent(getApplication(), TodayListActivity::class.java)
        if (type != null) intent.putExtra("type", type)
        controller = Robolectric.buildActivity(TodayListActivity::class.java, intent)
        val list = controller.setup().get().findViewById<RecyclerView>(R.id.spike_list)
        waitUntil { list.childCount > 0 }
        return list
    }

    /**
     * Returns the live booklist object with that product_id, so edits reach the next load; it
     * throws when no product has that id.
     */
    private fun product(id: String) = Backend.server.state["booklist"].asJsonArray.map { it.asJsonObject }.first { it["product_id"].asString == id }
    /**
     * Header rows lack title_view and are skipped; the first row with that exact title wins, and a
     * missing title throws.
     */
    private fun row(list: RecyclerView, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView?>(R.id.title_view)?.text == name }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun button(list: RecyclerView, name: String) = text(row(list, name), R.id.notice_btn)
    /**
     * True only for an entry whose is_book is true; a missing product or field counts as not
     * booked.
     */
    private fun booked(id: String) = Backend.server.state["book_map"].asJsonObject[id]?.asJsonObject?.get("is_book")?.asBoolean == true
    /**
     * Pops the next intent that any activity started, or gives null when none was started.
     */
    private fun started() = shadowOf(getApplication()).nextStartedActivity
    // past the 600 ms tap debounce
    private fun tap(v: View, id: Int = 0) {
        // With id 0 the view itself is clicked, otherwise its child with that id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        (if (id == 0) v else v.findViewById(id)).performClick()
    }

    @Test fun myNoticesPassedFirstThenOthersAndBooking() {
        // Builds one product's JSON with a release time far from today and empty images.
        fun p(id: String, name: String) = """{"product_id":"$id","product_name":"$name","price":"9","product_img_url":"","channel_name":"淘宝","channel_img_url":"","public_time":"2030-01-01 10:00:00"}"""
        // Product 3003 starts unbooked; the array extra holds A (3005) and B (3002), and B shows
        // as booked once book_map loads.
        Backend.server.state["book_map"].asJsonObject.remove("3003")
        val intent = Intent(getApplication(), MyNoticeListActivity::class.java).putExtra("array", "[${p("3005", "A")},${p("3002", "B")}]")
        val a = Robolectric.buildActivity(MyNoticeListActivity::class.java, intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.list_view)
        // Eight rows are expected: the two given products first, then a header row, then the
        // backend's other products. Headers are read from time_hour and products from title_view.
        waitUntil { list.childCount == 8 && button(list, "B") == "取消订阅" }
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
            .map { text(it, if (it.findViewById<View?>(R.id.time_hour) == null) R.id.title_view else R.id.time_hour) }
        assertEquals(listOf("A", "B", "暂无发售", "飞天茅台 53度 500ml", "Air Jordan 1 High OG 芝加哥", "Dunk Low 熊猫",
            "网易严选 茶具礼盒", "公众号专享 茅台预约"), shown)
        // A release far from today shows as a bar, then month-day and time.
        assertEquals("| 01-01 10:00", text(row(list, "A"), R.id.date_text))
        assertEquals("提醒我", button(list, "A"))
        val recorder = Recorder().also { EventBus.getDefault().register(it) }
        // Booking A flips its button, records it in the stub and posts BOOK_LIST_NOTIFY.
        tap(row(list, "A"), R.id.notice_btn)
        waitUntil { button(list, "A") == "取消订阅" }
        assertTrue(booked("3005"))
        assertTrue(EventCode.BOOK_LIST_NOTIFY in recorder.codes)
        EventBus.getDefault().unregister(recorder)
        // Tapping a booked product cancels it.
        tap(row(list, "B"), R.id.notice_btn)
        waitUntil { button(list, "B") == "提醒我" }
        assertTrue(!booked("3002"))
        tap(row(list, "A"), R.id.notice_btn) // the last booking: the map comes back empty
        waitUntil { button(list, "A") == "提醒我" }
        // The back button finishes the screen.
        tap(a.findViewById(R.id.notice_info_back))
        assertTrue(a.isFinishing)
    }

    @Test fun spikeType0GroupsByHourAndBooks() {
        // Without a product_id, product 3006 cannot be booked, so its tap at the end must leave
        // the button as it was.
        product("3006").remove("product_id")
        val list = today()
        // every product sits under the header of its hour, one header per hour
        val rows = (list.adapter as SpikeListAdapter).listData.map { it.asJsonObject }
        var hour = ""
        // For a public_time shaped like those built in `p`, yyyy-MM-dd HH:mm:ss, substring(5, 13)
        // is MM-dd HH, the form a header's class_time must match. substring(0, 13) adds the year,
        // and its distinct count must equal the header count.
        rows.forEach { if (it.has("group")) hour = it["class_time"].asString else assertEquals(hour, it["public_time"].asString.substring(5, 13)) }
        assertEquals(rows.filter { !it.has("group") }.map { it["public_time"].asString.substring(0, 13) }.distinct().size, rows.count { it.has("group") })
        // The date reads as a bar, then today, tomorrow, the day after or MM-dd, then HH:mm.
        assertTrue(text(row(list, "茅台 1935 500ml"), R.id.date_text).matches(Regex("\\| (今天|明天|后天|\\d\\d-\\d\\d) \\d\\d:\\d\\d")))
        // book_map arrives after the rows, so the booked state is waited for rather than read at
        // once.
        waitUntil { button(list, "茅台 1935 500ml") == "取消订阅" }
        assertEquals("提醒我", button(list, "Air Jordan 1 High OG 芝加哥"))
        tap(row(list, "Air Jordan 1 High OG 芝加哥"), R.id.notice_btn)
        waitUntil { button(list, "Air Jordan 1 High OG 芝加哥") == "取消订阅" }
        assertTrue(booked("3003"))
        tap(row(list, "茅台 1935 500ml"), R.id.notice_btn)
        waitUntil { button(list, "茅台 1935 500ml") == "提醒我" }
        assertTrue(!booked("3002"))
        // booked elsewhere: the map is reloaded on BOOK_LIST_NOTIFY
        Backend.server.state["book_map"].asJsonObject.add("3004", JsonObject().apply { addProperty("is_book", true) })
        EventBusUtils.post(EventCode.BOOK_LIST_NOTIFY)
        // The reload turns 3004's button to booked without any tap on it.
        waitUntil { button(list, "Dunk Low 熊猫") == "取消订阅" }
        tap(row(list, "网易严选 茶具礼盒"), R.id.notice_btn) // no product_id: nothing to book
        settle()
        assertEquals("提醒我", button(list, "网易严选 茶具礼盒"))
    }

    @Test fun spikeType1ShowsResultCountdownOrStart() {
        // Snapshots the running timers so that the one the screen adds can be singled out.
        val before = timers()
        val list = today(1)
        // In type 1, a past draw shows its result time and a results button.
        val past = row(list, "Air Jordan 11 康扣 抽签")
        assertTrue(text(past, R.id.date_text).matches(Regex("\\| \\d\\d:\\d\\d公布")))
        assertEquals("查看结果", text(past, R.id.notice_btn))
        val ing = row(list, "Yeezy 350 V2 斑马 抽签")
        // A draw between 1 day 2 h 2 min and 1 day 2 h 4 min away shows a countdown instead of the
        // date, with a go-draw button.
        assertTrue(text(ing, R.id.cut_time).matches(Regex("1天02时0[23]分\\d\\d秒后公布")))
        assertEquals(View.GONE, ing.findViewById<View>(R.id.date_text).visibility)
        assertEquals("去抽签", text(ing, R.id.notice_btn))
        val soon = text(row(list, "飞天茅台 抽签"), R.id.cut_time)
        // A draw under two hours away also counts down, and its text must change as the timer
        // ticks.
        assertTrue(soon.matches(Regex("01时[23]\\d分\\d\\d秒后公布")))
        waitUntil { text(row(list, "飞天茅台 抽签"), R.id.cut_time) != soon }
        // A draw not yet started shows its start time and no button.
        val later = row(list, "Dunk Low 熊猫 抽签")
        assertTrue(text(later, R.id.date_text).matches(Regex("\\| (今天|明天|后天|\\d\\d-\\d\\d) \\d\\d:\\d\\d开始")))
        assertEquals(View.GONE, later.findViewById<View>(R.id.notice_btn).visibility)
        val countdown = timers() - before
        // Exactly one timer was added for all the countdown rows.
        assertEquals(1, countdown.size)
        controller.pause().stop().destroy() // the countdown timer ends with the screen
        waitUntil { countdown.none { it.isAlive } }
    }

    @Test fun linkRoutingFromRowAndImageTaps() {
        // Product 3007 keeps only its first link.
        product("3007")["link_urls"].asJsonArray.remove(1)
        val list = today()
        // Asserts that the intent went to WebViewActivity and returns its `url` extra.
        fun webUrl() = started().also { assertEquals(WebViewActivity::class.java.name, it.component!!.className) }.getStringExtra("url")
        tap(row(list, "飞天茅台 53度 500ml"))
        assertEquals("https://item.taobao.com/item.htm?id=6003001", webUrl())
        tap(row(list, "Dunk Low 熊猫"))
        assertEquals("https://item.m.jd.com/product/100003004.html", webUrl())
        // a yanxuan:// first link: the row takes the second (taobao) link
        tap(row(list, "网易严选 茶具礼盒"))
        assertEquals("https://item.taobao.com/item.htm?id=6003006", webUrl())
        // The image tap tries the app link instead; with no app resolving it, nothing starts and a
        // toast is shown.
        tap(row(list, "网易严选 茶具礼盒"), R.id.image_view)
        assertNull(started())
        assertEquals("请安装网易严选", ShadowToast.getTextOfLatestToast())
        tap(row(list, "公众号专享 茅台预约")) // its only link is neither taobao nor jd
        assertEquals("https://mp.weixin.qq.com/s?id=3007&user_name=gh_tanhuo", webUrl())
        // For such a link, the image tap also opens the web view.
        tap(row(list, "公众号专享 茅台预约"), R.id.image_view)
        assertEquals("https://mp.weixin.qq.com/s?id=3007&user_name=gh_tanhuo", webUrl())
    }

    @Test fun toSkipOpensTheAppLinkOfEachKind() {
        val adapter = today().adapter as SpikeListAdapter
        // Registers an activity for the expected intent so that the package manager resolves it,
        // then checks that `toSkip` started exactly that data string from the given links.
        fun opens(expected: String, vararg links: String) {
            shadowOf(getApplication().packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(expected)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "app.Main" } })
            adapter.toSkip(JsonArray().apply { links.forEach { add(it) } })
            assertEquals(expected, started()?.dataString)
        }
        // Short links, item-page links, the tmall_skip parameter and custom schemes each map to
        // their own app link, and a custom scheme is passed on unchanged.
        opens("tbopen://m.taobao.com/tbopen/index.html?h5Url=https://m.tb.cn/h?item_id=1", "https://m.tb.cn/h?item_id=1")
        // With two links where the last is empty, the first is used.
        opens("openApp.jdMobile://virtual?params=%7B%22category%22:%22jump%22,%22des%22:%22m%22,%22action%22:%22to%22,%22url%22:%22https://jd.com/s?item_id=2%22%7D", "https://jd.com/s?item_id=2", "")
        opens("tmall://tmallclient/?%7B%22action%22:%22item:id=3%22%7D", "https://item.taobao.com/item.htm?id=3&tmall_skip=1")
        opens("openApp.jdMobile://virtual?params=%7B%22category%22%3A%22jump%22%2C%22des%22%3A%22productDetail%22%2C%22skuId%22%3A%225%22%2C" +
            "%22sourceType%22%3A%22JSHOP_SOURCE_TYPE%22%2C%22sourceValue%22%3A%22JSHOP_SOURCE_VALUE%22%7D", "https://item.m.jd.com/product/5.html")
        opens("yanxuan://detail?id=7", "yanxuan://detail?id=7")
        // an empty first link: the last one is taken
        opens("taobao://item.taobao.com/item.htm?id=4", "", "https://item.taobao.com/item.htm?id=4&spm=x")
    }

    @Test fun headerLabelsTodayTomorrowDayAfterElseDate() {
        val list = today()
        val now = System.currentTimeMillis()
        fun day(n: Int) = ToolUtil.formatterTime(now + n * 86400000L, "MM-dd")
        // Five headers at day offsets 0, 0, 1, 2 and 5, each at hour 09.
        val headers = listOf(0, 0, 1, 2, 5).map { n -> JsonObject().apply { addProperty("group", n); addProperty("class_time", day(n) + " 09") } }
        (list.adapter as SpikeListAdapter).setData(headers, 0)
        settle()
        // The first header row is hidden; the next four show 09:00 over their day label, and
        // offset 5 falls back to its MM-dd date.
        assertEquals(View.GONE, list.getChildAt(0).visibility)
        assertEquals(listOf("今天", "明天", "后天", day(5)).map { "09:00\n$it" }, (1..4).map { text(list.getChildAt(it), R.id.time_hour) })
    }
}
