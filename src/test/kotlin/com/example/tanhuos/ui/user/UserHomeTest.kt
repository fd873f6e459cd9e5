/*
 * Robolectric tests for the user page of MainActivity, which each open the activity, switch to the
 * user tab and check texts, the mute switch, the banner and the activities that rows start against
 * values in Backend.server.state. Every test starts from a reset backend with user id 10001 saved
 * in preferences. Clicks mostly go through tap, which moves the main looper's clock forward,
 * clicks and then calls settle. Tests edit the user object in the backend state and call reshow so
 * the page shows the new values.
 */
package com.example.tanhuos.ui.user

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
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.youth.banner.Banner
import org.junit.Assert.*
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
    /**
     * Looked up on every access, so it follows whatever object state["user"] holds at that moment,
     * including after Backend.reset.
     */
    private val user get() = Backend.server.state["user"].asJsonObject
    /**
     * The stored mute window, begin_push first; both are "-1" when no window is stored.
     */
    private val window get() = listOf(user["begin_push"].asString, user["end_push"].asString)
    private val switch get() = main.findViewById<Switch>(R.id.user_home_horn_button)

    @Before fun start() {
        Backend.reset()
        PreferencesUtil.saveValue("user_id", "10001")
    }

    private fun open() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked at once.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.findViewById(R.id.main_tab_user))
    }

    private fun tap(v: View) {
        // Simulated time moves 700 ms forward before every click, and settle runs after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        v.performClick()
        settle()
    }

    /**
     * Leaving for the home tab and coming back makes the page show user fields edited since it was
     * last shown, as muteTextFormats relies on.
     */
    private fun reshow() {
        tap(main.findViewById(R.id.main_tab_home))
        tap(main.findViewById(R.id.main_tab_user))
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Gathers the text of every TextView beneath v, depth first, so a banner page's text is found
     * however its views nest; views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test fun minePageShowsUserAndCounts() {
        Backend.server.state.addProperty("msg_margin", 0)
        open()
        // Each expected text pairs with the id at the same position in the second list, e.g.
        // "22:00-08:00" with user_home_time.
        assertEquals(listOf("探货用户", "立即开通", "22:00-08:00", "120", "3"),
            listOf(R.id.user_home_name, R.id.user_home_vip_buy, R.id.user_home_time, R.id.point_number, R.id.dynamic_number).map { text(it) })
        assertTrue(switch.isChecked)
        // Phone and code are joined with "/" so that one assertion checks both saved preferences.
        assertEquals("13800138000/86", PreferencesUtil.getString("user_phone") + "/" + PreferencesUtil.getString("phone_code"))
        assertTrue(listOf(R.id.point_draw_tip, R.id.user_home_sms_count, R.id.user_home_message_dot, R.id.dynamic_number_reject).all { main.findViewById<View>(it).isShown })
        val banner = main.findViewById<Banner<*, *>>(R.id.user_home_vip_tip)
        assertEquals(2, banner.adapter.realCount)
        assertTrue(texts(banner).contains("开通会员 雷达推送快人一步"))
        assertFalse(banner.viewPager2.isUserInputEnabled)
        val page = banner.currentItem
        // Four seconds of simulated time pass with swiping disabled, so the banner must change
        // page without user input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNotEquals(page, banner.currentItem)
    }

    @Test fun muteTextFormats() {
        open()
        // Each row is begin_push, end_push and the expected text. The range shows end_push first,
        // so begin 21 and end 7 read "07:00-21:00", while 0 and 0 give a fixed text instead of a
        // range; the switch stays on in both cases.
        for ((begin, end, shown) in listOf(listOf("0", "0", "全天屏蔽"), listOf("21", "7", "07:00-21:00"))) {
            user.addProperty("begin_push", begin)
            user.addProperty("end_push", end)
            reshow()
            assertEquals(shown, text(R.id.user_home_time))
            assertTrue(switch.isChecked)
        }
        // A begin_push of -1 must turn the switch off, and level 1 must change the membership
        // button's text from the one checked in minePageShowsUserAndCounts.
        user.addProperty("begin_push", "-1")
        user.addProperty("level", 1)
        reshow()
        assertFalse(switch.isChecked)
        assertEquals("续费", text(R.id.user_home_vip_buy))
    }

    // With the crosswise round trip: column 1 → end_push; off then on sends the window back unchanged
    @Test fun muteWindowSwitchAndPicker() {
        user.addProperty("begin_push", "-1")
        user.addProperty("end_push", "-1")
        open()
        tap(switch) // nothing stored: the picker opens at 20 → 8
        val picker = ShadowDialog.getLatestDialog()
        val columns = listOf(R.id.options1, R.id.options2, R.id.options3).map { picker.findViewById<NumberPicker>(it) }
        assertEquals(listOf(20, 0, 8), columns.map { it.value })
        columns[0].value = 23
        columns[2].value = 6
        // Confirming must close the dialog, and picking 23 and 6 is stored as ["6", "23"].
        tap(picker.findViewById(R.id.tv_finish))
        assertFalse(picker.isShowing)
        assertEquals(listOf("6", "23"), window)
        assertEquals("23:00-06:00", text(R.id.user_home_time))
        tap(switch)
        assertEquals(listOf("-1", "-1"), window)
        assertFalse(switch.isChecked)
        tap(switch)
        assertEquals(listOf("6", "23"), window)
        assertTrue(switch.isChecked)
        // Tapping the time text reopens the same dialog, preset from the stored window, so the
        // columns read 23, 0, 6 rather than the defaults.
        tap(main.findViewById(R.id.user_home_time))
        assertTrue(picker.isShowing)
        assertEquals(listOf(23, 0, 6), columns.map { it.value })
        columns[0].value = 1
        // Cancelling after moving the first column must close the dialog and leave the stored
        // window as it was.
        tap(picker.findViewById(R.id.iv_cancel))
        assertFalse(picker.isShowing)
        assertEquals(listOf("6", "23"), window)
    }

    // without the user info the rows still open; replies that come after the page is gone are dropped
    @Test fun rowsWithoutUserInfoAndLateReplies() {
        // With server_url set, the EHttp in this document sends each request to port 1 on
        // localhost instead of the backend.
        System.setProperty("server_url", "http://127.0.0.1:1")
        open()
        main.findViewById<View>(R.id.user_home_setting).performClick()
        // The settings row must still start SettingsActivity although no user info arrived.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        Backend.reset()
        val page = UserHomeActivity()
        main.supportFragmentManager.beginTransaction().add(R.id.main_container, page).commitNow()
        Thread.sleep(500) // its answers wait on the main looper
        // The page is removed before settle runs the queued replies, so they reach a page that is
        // no longer attached; with no assertion after this point, the test passes as long as
        // nothing throws.
        main.supportFragmentManager.beginTransaction().remove(page).commitNow()
        settle()
    }

    @Test fun rowsOpenTheirScreens() {
        open()
        // Values are activity class names without the Activity suffix, and several rows may share
        // one, as info and avatar do.
        val rows = mapOf(R.id.user_home_message to "MessageRoot", R.id.user_home_info to "UserInfo",
            R.id.user_home_avatar to "UserInfo", R.id.user_home_dynamic to "UserCenter",
            R.id.user_home_sign to "Signin", R.id.user_home_help to "HelpCenterRoot",
            R.id.user_home_notice_setting to "Message", R.id.user_home_notice_repair to "NoticeRepair",
            R.id.user_home_shield to "ShieldList", R.id.user_home_merchant to "Merchant",
            R.id.user_home_setting to "Settings", R.id.user_home_sms to "SmsSetting",
            R.id.user_home_lemon_shopping to "LemonShopping", R.id.user_home_members to "Buy")
        for ((id, screen) in rows) {
            main.findViewById<View>(id).performClick()
            // nextStartedActivity removes and returns the oldest started intent, so each click is
            // checked against the intent it caused.
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen + "Activity", started.component!!.className.substringAfterLast('.'))
            // Only the dynamic row is checked for an extra, the user_id saved in start.
            if (id == R.id.user_home_dynamic) assertEquals("10001", started.getStringExtra("user_id"))
        }
    }
}
