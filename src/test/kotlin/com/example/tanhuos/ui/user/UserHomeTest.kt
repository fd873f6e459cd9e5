package com.example.tanhuos.ui.user

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import com.example.tanhuos.Backend
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.settle
import com.example.tanhuos.utils.PreferencesUtil
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserHomeTest {
    private lateinit var main: MainActivity
    private val user get() = Backend.server.state["user"].asJsonObject

    @Before fun start() {
        Backend.reset()
        PreferencesUtil.saveValue("user_id", "10001")
    }

    // The mine tab, as the app opens it
    private fun open(): View {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_user).performClick()
        settle()
        return main.findViewById(R.id.user_home_name)
    }

    private fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // past the click debounce
        v.performClick()
        settle()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun minePageShowsUserPointsCountsAndBanner() {
        Backend.server.state.addProperty("msg_margin", 0)
        open()
        assertEquals("探货用户", text(R.id.user_home_name))
        assertEquals("立即开通", text(R.id.user_home_vip_buy))
        assertTrue(main.findViewById<Switch>(R.id.user_home_horn_button).isChecked)
        assertEquals("22:00-08:00", text(R.id.user_home_time))
        assertEquals("13800138000", PreferencesUtil.getString("user_phone"))
        assertEquals("86", PreferencesUtil.getString("phone_code"))
        assertEquals("120", text(R.id.point_number))
        assertTrue(shown(R.id.point_draw_tip))
        assertEquals("3", text(R.id.dynamic_number))
        assertTrue(shown(R.id.user_home_sms_count))
        assertTrue(shown(R.id.user_home_message_dot))
        assertTrue(shown(R.id.dynamic_number_reject))
        val banner = main.findViewById<Banner<*, *>>(R.id.user_home_vip_tip)
        assertEquals(2, banner.adapter.realCount)
        assertTrue(texts(banner).contains("开通会员 雷达推送快人一步"))
        assertFalse(banner.viewPager2.isUserInputEnabled)
        val page = banner.currentItem
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(banner.currentItem != page)
    }

    @Test fun muteTextFormats() {
        open()
        val cases = listOf(listOf("0", "0", "全天屏蔽"), listOf("21", "7", "07:00-21:00"), listOf("10", "9", "09:00-10:00"))
        for ((begin, end, shown) in cases) {
            user.addProperty("begin_push", begin)
            user.addProperty("end_push", end)
            tap(main.findViewById(R.id.main_tab_home))
            tap(main.findViewById(R.id.main_tab_user))
            assertEquals(shown, text(R.id.user_home_time))
            assertTrue(main.findViewById<Switch>(R.id.user_home_horn_button).isChecked)
        }
        user.addProperty("begin_push", "-1")
        user.addProperty("level", 1)
        tap(main.findViewById(R.id.main_tab_home))
        tap(main.findViewById(R.id.main_tab_user))
        assertFalse(main.findViewById<Switch>(R.id.user_home_horn_button).isChecked)
        assertEquals("续费", text(R.id.user_home_vip_buy))
    }

    // Also the crosswise round trip: the first column becomes end_push, and switching off and on sends it back unchanged
    @Test fun muteWindowSwitchAndPicker() {
        user.addProperty("begin_push", "-1")
        user.addProperty("end_push", "-1")
        open()
        val switch = main.findViewById<Switch>(R.id.user_home_horn_button)
        tap(switch) // nothing stored: the picker opens at 20 → 8
        var picker = ShadowDialog.getLatestDialog()
        val columns = listOf(R.id.options1, R.id.options2, R.id.options3).map { picker.findViewById<NumberPicker>(it) }
        assertEquals(listOf(20, 0, 8), columns.map { it.value })
        assertEquals("至", columns[1].displayedValues[0])
        columns[0].value = 23
        columns[2].value = 6
        picker.findViewById<View>(R.id.tv_finish).performClick()
        settle()
        assertFalse(picker.isShowing)
        assertEquals(listOf("6", "23"), listOf(user["begin_push"].asString, user["end_push"].asString))
        assertEquals("23:00-06:00", text(R.id.user_home_time))
        tap(switch)
        assertEquals(listOf("-1", "-1"), listOf(user["begin_push"].asString, user["end_push"].asString))
        assertFalse(switch.isChecked)
        tap(switch)
        assertEquals(listOf("6", "23"), listOf(user["begin_push"].asString, user["end_push"].asString))
        assertTrue(switch.isChecked)
        tap(main.findViewById(R.id.user_home_time))
        picker = ShadowDialog.getLatestDialog()
        assertTrue(picker.isShowing)
        assertEquals(listOf(23, 0, 6), columns.map { it.value })
        columns[0].value = 1
        picker.findViewById<View>(R.id.iv_cancel).performClick()
        settle()
        assertFalse(picker.isShowing)
        assertEquals(listOf("6", "23"), listOf(user["begin_push"].asString, user["end_push"].asString))
    }

    @Test fun rowsOpenTheirScreens() {
        open()
        val rows = mapOf(
            R.id.user_home_message to "ui.message.MessageRootActivity", R.id.user_home_info to "ui.user.UserInfoActivity",
            R.id.user_home_avatar to "ui.user.UserInfoActivity", R.id.user_home_dynamic to "ui.user.UserCenterActivity",
            R.id.user_home_sign to "ui.lemon.SigninActivity", R.id.user_home_help to "ui.user.HelpCenterRootActivity",
            R.id.user_home_notice_setting to "ui.settings.MessageActivity", R.id.user_home_notice_repair to "ui.settings.NoticeRepairActivity",
            R.id.user_home_shield to "ui.settings.ShieldListActivity", R.id.user_home_merchant to "ui.user.MerchantActivity",
            R.id.user_home_setting to "ui.settings.SettingsActivity", R.id.user_home_sms to "ui.sms.SmsSettingActivity",
            R.id.user_home_lemon_shopping to "ui.lemon.LemonShoppingActivity", R.id.user_home_members to "ui.user.BuyActivity"
        )
        for ((id, screen) in rows) {
            main.findViewById<View>(id).performClick()
            val started = shadowOf(main as Activity).nextStartedActivity
            assertEquals("com.example.tanhuos.$screen", started.component!!.className)
            if (id == R.id.user_home_dynamic) assertEquals("10001", started.getStringExtra("user_id"))
        }
    }
}
