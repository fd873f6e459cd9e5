package com.example.tanhuos.ui.home

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.*
import com.example.tanhuos.R
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.utils.*
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.Assert.*
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar

class HomeRulesTest : HomeTestBase() {
    private fun day(days: Int, pattern: String) =
        SimpleDateFormat(pattern).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time)

    @Test fun drawCardsCountdownAndStartTimeFormats() {
        fun draw(pub: String, exp: String? = null) = """{"channel_name":"SNKRS","link_urls":["u"],"img_urls":["i"],"public_time":"$pub"${exp?.let { ",\"expire_time\":\"$it\"" } ?: ""}}"""
        val at10 = { d: Int -> day(d, "yyyy-MM-dd 10:00:00") }
        val draws = listOf("+11430", "+540330", "+4320330", "+330", "+40", "-60").map { draw("{t-60}", "{t$it}") } +
            listOf(draw(day(0, "yyyy-MM-dd 23:59:59")), draw(day(0, "yyyy-MM-dd 00:00:01")), draw(at10(1)), draw(at10(2)), draw(at10(10)))
        state.add("import_draw", Gson().fromJson(draws.joinToString(",", "[", "]"), JsonArray::class.java))
        launch()
        val cards = v<LinearLayout>(R.id.home_darw_content_layout)
        waitUntil { cards.childCount == 11 }
        val got = (0 until 11).map { (cards.getChildAt(it) as ViewGroup).run { (getChildAt(childCount - 1) as TextView).text.toString() } }
        val dow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }[Calendar.DAY_OF_WEEK]
        val inTwoDays = if (dow == Calendar.MONDAY) day(2, "MM/dd") else "周日一二三四五六"[dow - 1].let { "周$it" }
        val want = listOf("03:10:\\d\\d", "150:05:\\d\\d", "999:05:\\d\\d", "05:\\d\\d", "00:[1-4]\\d", "00:00",
            "23:59", "00:00", "明天 10:00", "$inTwoDays 10:00", day(10, "MM/dd") + " 10:00")
        want.zip(got).forEach { (w, g) -> assertTrue("$g !~ $w", g.matches(Regex(w))) }
        assertEquals(R.drawable.draw_item_red_bg, res((cards.getChildAt(4) as ViewGroup).getChildAt(1)))
    }

    @Test fun urgentChannelsGroupedInFirstRow() {
        launch()
        EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
        val list = v<RecyclerView>(R.id.home_recyclerview)
        val row = v<LinearLayout>(R.id.home_city_liner_layout)
        waitUntil { list.adapter!!.itemCount == 3 }
        tick()
        val rows = { (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString("|") } }
        val urgent = "\\d\\d-\\d\\d \\d\\d:\\d\\d 至 \\d\\d:\\d\\d"
        assertTrue(rows()[0], rows()[0].matches(Regex("紧急发售\\|飞天茅台 53度 500ml\\|CNY 1499\\|$urgent")))
        assertTrue(rows()[1], rows()[1].matches(Regex("飞天茅台 53度 500ml\\|CNY 1499\\|北京国贸店  [-\\d: ]+")))
        assertTrue(rows()[2], rows()[2].startsWith("Air Jordan 1 High OG 芝加哥|CNY 1299|Nike 三里屯"))
        row.getChildAt(1).performClick() // 上海: 茅台 1935 has only an urgent channel
        waitUntil { list.adapter!!.itemCount == 2 }
        tick()
        assertTrue(rows()[0], rows()[0].matches(Regex("紧急发售\\|茅台 1935\\|CNY 1188\\|$urgent")))
        assertTrue(rows()[1], rows()[1].startsWith("Dunk Low 熊猫|"))
    }

    @Test fun locatedCityFromFullListIsPrepended() {
        locate("广州市")
        launch()
        val row = v<LinearLayout>(R.id.home_city_liner_layout)
        repeat(2) { // the second load reuses the located area
            EventBusUtils.post(EventCode.HOME_UPDATE_CITY)
            waitUntil { names(row) == listOf("广州", "北京", "上海", "杭州") }
        }
        assertEquals(0, (row.getChildAt(0) as ViewGroup).getChildAt(0).visibility)
        assertEquals("", PreferencesUtil.getString("location_last_city"))
    }

    @Test fun toolBadgeHiddenOnceSeenAndCachedRowFirst() {
        PreferencesUtilCache.saveValue("home_tools", state["quick_skip"].toString())
        PreferencesUtil.saveValue("t14", "hot")
        System.setProperty("server_url", "http://127.0.0.1:9") // backend unreachable: the cached row stays
        launch(); settle()
        val tools = v<LinearLayout>(R.id.home_tools)
        val badges = { (0 until tools.childCount).map { texts(tools.getChildAt(it).findViewById(R.id.home_sms_icon)) } }
        assertEquals(listOf(listOf("新")) + List(7) { listOf<String>() }, badges())
        System.setProperty("server_url", Backend.server.url)
        state["quick_skip"].asJsonArray[2].asJsonObject.addProperty("icon", "限量")
        refresh()
        waitUntil { tools.childCount == 7 }
        assertEquals(listOf("限量"), badges()[2])
    }

    @Test fun monthCellsSpanTheYearEndAndCurrentMonthStartsToday() {
        val at = { months: Int, day: Int -> SimpleDateFormat("yyyy-MM-dd 10:00:00").format(Calendar.getInstance().apply { add(Calendar.MONTH, months); set(Calendar.DAY_OF_MONTH, day) }.time) }
        state.add("calendar", Gson().toJsonTree(listOf(at(0, 1), day(0, "yyyy-MM-dd 23:59:59"), at(-6, 10), at(6, 10)).map { mapOf("product_name" to "p", "price" to "1", "product_img_url" to "i", "public_time" to it) }))
        launch()
        v<TextView>(R.id.canlendar_title).performClick(); tick()
        val months = v<LinearLayout>(R.id.calendar_months_all)
        val pager = v<ViewPager>(R.id.calendar_page)
        val month = { k: Int -> Calendar.getInstance().apply { add(Calendar.MONTH, k - 6) }[Calendar.MONTH] + 1 }
        assertEquals((0..12).map { "${month(it)}" }, (0..12).map { ((months.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() } })
        for ((cell, days) in listOf(6 to listOf(day(0, "yyyy-MM-dd")), 0 to listOf(at(-6, 10).take(10)), 12 to listOf(at(6, 10).take(10)))) {
            months.getChildAt(cell).performClick(); tick()
            val list = pager.getChildAt(0).findViewById<CalendarListView>(R.id.calendar_page_item)
            waitUntil { list.visibility == 0 }
            assertEquals(days, (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) })
        }
    }
}
