/*
 * Checks home-screen rules against stub data that each test edits through state before launch. The
 * rules cover draw-card time labels, urgent channels listed first, prepending a located city, tool
 * badges from a cached row, and calendar months with a day filter. Input times are built from the
 * current clock with date and day. Expected labels are derived the same way, so the tests do not
 * age.
 */
package com.example.tanhuos.ui.home

import android.view.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.*
import com.example.tanhuos.R
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.utils.*
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.*

class HomeRulesTest : HomeTestBase() {
    // Formats now, moved by n units of a Calendar field, with pattern p in Locale.CHINA; for
    // example, day(1, "yyyy-MM-dd 10:00:00") gives tomorrow at 10:00.
    private fun date(field: Int, n: Int, p: String) = SimpleDateFormat(p, Locale.CHINA).format(Calendar.getInstance().apply { add(field, n) }.time)
    private fun day(n: Int, p: String) = date(Calendar.DATE, n, p)

    @Test fun drawTimeFormats() {
        // The first six cards use the stub's "{t…}" forms for both times, and the other five have
        // no expire_time.
        val times = listOf("+11430", "+540330", "+4320330", "+330", "+40", "-60").map { "{t-60}" to "{t$it}" } +
            listOf("23:59:59", "00:00:01").map { day(0, "yyyy-MM-dd $it") to null } + listOf(1, 2, 10).map { day(it, "yyyy-MM-dd 10:00:00") to null }
        state.add("import_draw", Gson().toJsonTree(times.map { (pub, exp) -> mapOf("channel_name" to "A", "img_urls" to listOf("i"), "public_time" to pub, "expire_time" to exp) }))
        launch()
        val cards = v<ViewGroup>(R.id.home_darw_content_layout)
        // 11 cards in all: 6 relative, 2 today, 3 on later days.
        waitUntil { cards.childCount == 11 }
        // a weekday past the coming Sunday falls back to the date
        val in2 = day(2, if (day(2, "u") == "1") "MM/dd" else "EEE")
        // In the day-two case, a "u" (weekday number) of 1 means Monday, which lies past the
        // coming Sunday and so gets "MM/dd".
        val want = listOf("03:10:\\d\\d", "150:05:\\d\\d", "999:05:\\d\\d", "05:\\d\\d", "00:[1-4]\\d", "00:00",
            "23:59", "00:00", "明天 10:00", "$in2 10:00", day(10, "MM/dd 10:00"))
        // Seconds are matched as \d\d because the clock keeps running while the test reads.
        cards.kids().zip(want).forEach { (c, w) -> texts(c).last().let { assertTrue("$it !~ $w", it.matches(Regex(w))) } }
        // Card 4, the fifth, must get the red background on its second child.
        assertEquals(R.drawable.draw_item_red_bg, res((cards.getChildAt(4) as ViewGroup).getChildAt(1)))
    }

    @Test fun urgentChannelsGroupedFirst() {
        launch()
        EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
        val list = v<RecyclerView>(R.id.home_recyclerview)
        // 3 rows: the urgent group plus two products.
        waitUntil { list.adapter!!.itemCount == 3 }; tick()
        // Month-day hour:minute becomes D and the end time becomes H, so rows compare whatever the
        // date.
        val rows = list.kids().map { texts(it).joinToString("|").replace(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d"), "D").replace(Regex("至 \\d\\d:\\d\\d"), "至 H") }
        // 北京's 飞天茅台: its urgent channel goes first, its normal one stays
        assertEquals(listOf("紧急发售|飞天茅台 53度 500ml|CNY 1499|D 至 H", "飞天茅台 53度 500ml|CNY 1499|北京国贸店  D",
            "Air Jordan 1 High OG 芝加哥|CNY 1299|Nike 三里屯  D"), rows)
    }

    @Test fun locatedUnfocusedCityPrepended() {
        locate("广州市")
        launch()
        val row = v<ViewGroup>(R.id.home_city_liner_layout)
        EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
        // The located "广州市" comes first as "广州", ahead of the other cities.
        waitUntil { texts(row) == listOf("广州", "北京", "上海", "杭州") }
        assertTrue((row.getChildAt(0) as ViewGroup).getChildAt(0).isShown) // its pin
        // The last-city preference is still empty after prepending.
        assertEquals("", PreferencesUtil.getString("location_last_city"))
    }

    @Test fun toolBadgeRuleAndCachedRow() {
        // Seeds the cached tool row from the stub's quick_skip before launch.
        PreferencesUtilCache.saveValue("home_tools", state["quick_skip"].toString())
        PreferencesUtil.saveValue("t14", "hot") // t14's badge text was seen
        System.setProperty("server_url", "http://127.0.0.1:9") // unreachable: the cached row stays
        launch(); settle()
        val tools = v<ViewGroup>(R.id.home_tools)
        val badges = { tools.kids().map { texts(it.findViewById(R.id.home_sms_icon)).joinToString() } }
        // The cached row has 8 tools; only the first shows a badge.
        assertEquals(listOf("新") + List(7) { "" }, badges())
        System.setProperty("server_url", Backend.server.url)
        // The stub now returns 7 tools, and the third one carries a new badge text.
        state["quick_skip"].asJsonArray[2].asJsonObject.addProperty("icon", "限量")
        refresh()
        waitUntil { tools.childCount == 7 }
        assertEquals("限量", badges()[2])
    }

    @Test fun monthsAcrossYearEndAndDayFilter() {
        val at = { m: Int -> date(Calendar.MONTH, m, "yyyy-MM-10 10:00:00") }
        state.add("calendar", Gson().toJsonTree(listOf(day(0, "yyyy-MM-01 10:00:00"), day(0, "yyyy-MM-dd 23:59:59"), at(-6), at(6))
            .map { mapOf("product_name" to "p", "price" to "1", "product_img_url" to "i", "public_time" to it) }))
        launch()
        v<View>(R.id.canlendar_title).performClick(); tick()
        val months = v<ViewGroup>(R.id.calendar_months_all)
        // 13 month cells, from six months back to six ahead, each labelled with the month number.
        assertEquals((-6..6).map { date(Calendar.MONTH, it, "M") }, months.kids().map { texts(it)[0] })
        // Cells 6, 0 and 12 are this month, six back and six ahead, and each must list only the
        // one date given.
        for ((cell, d) in listOf(6 to day(0, "yyyy-MM-dd"), 0 to at(-6).take(10), 12 to at(6).take(10))) {
            months.getChildAt(cell).performClick(); tick()
            val list = v<ViewPager>(R.id.calendar_page).getChildAt(0).findViewById<CalendarListView>(R.id.calendar_page_item)
            waitUntil { list.isShown }
            assertEquals(listOf(d), (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) })
        }
    }
}
