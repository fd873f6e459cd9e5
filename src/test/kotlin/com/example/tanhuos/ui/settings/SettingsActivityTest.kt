/*
 * Drives SettingsActivity under Robolectric and checks the settings screen against Backend.server
 * state: the version and cache labels, clearing the cache, the id-card, contact, browser and phone
 * rows, the screen each row opens, logout, the upgrade check, and the cached id-card status. Every
 * test opens the screen through open(), which builds the activity to resumed and then calls
 * settle(). Clicks go through tap(), which returns the next Intent the activity started, and
 * screen() reduces that Intent to the short class name of its target. start() runs before each
 * test and stores the phone number that the phone row must show and logout must clear.
 */
package com.example.tanhuos.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.settle
import com.example.tanhuos.ui.idcard.ContactSettingActivity
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Set by open(), so each test must call open() before text(), tap() or screen() use it.
     */
    private lateinit var a: SettingsActivity

    @Before fun start() {
        Backend.reset()
        PreferencesUtil.saveValue("user_phone", "13800138000")
    }

    private fun open() {
        a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int): Intent? {
        // Lets 700 ms of main-looper time pass before every click, so back-to-back taps are that
        // far apart on the activity's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        a.findViewById<View>(id).performClick()
        settle()
        // Pops the next started Intent, or returns null when the click started none; each call
        // consumes one Intent from the queue.
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Throws when the click started no activity or the Intent has no component; for a target of
     * ...settings.AboutActivity it returns "AboutActivity".
     */
    private fun screen(id: Int) = tap(id)!!.component!!.className.substringAfterLast('.')

    @Test fun settingsShowsOpensAndLogsOut() {
        // 3000 bytes in the cache dir; 3000 / 1024 = 2.93, which the row must show as "2.9KB", and
        // "0K" once the clear button is tapped.
        File(RuntimeEnvironment.getApplication().cacheDir, "img.cache").writeBytes(ByteArray(3000))
        open()
        assertEquals("1.0.0", text(R.id.settings_home_about_num))
        assertEquals("2.9KB", text(R.id.settings_home_cache))
        tap(R.id.settings_home_clear)
        assertEquals("0K", text(R.id.settings_home_cache))
        // With no cached status, the server's status 1 must show as 未认证 and be stored under
        // user_id_card_status.
        assertEquals("未认证", text(R.id.settings_home_id_card))
        assertEquals("1", PreferencesUtil.getString("user_id_card_status"))
        assertEquals("tanhuo_wx", text(R.id.settings_home_contact_text))
        assertEquals("系统默认", text(R.id.settings_home_browser_name))
        assertEquals("13800138000", text(R.id.settings_home_phone))
        // Each row must start the matching activity; every tap pops the one Intent it started, so
        // one row's start cannot satisfy the next.
        for ((id, screen) in mapOf(R.id.settings_home_about to "About", R.id.settings_home_browser to "BrowserSetting",
                R.id.settings_home_phone_btn to "PhoneChange", R.id.settings_home_cancel_button to "CancelAccount",
                R.id.settings_home_id_card_button to "IdCard", R.id.settings_home_contact to "ContactSetting")) {
            assertEquals(screen + "Activity", screen(id))
        }
        // Changes the nickname on the server, then delivers an OK result for
        // ContactSettingActivity; the contact row must reload and show new_wx.
        Backend.server.state["contact_info"].asJsonObject.addProperty("nickname", "new_wx")
        shadowOf(a).receiveResult(Intent(a, ContactSettingActivity::class.java), Activity.RESULT_OK, null)
        settle()
        assertEquals("new_wx", text(R.id.settings_home_contact_text))
        // Logout must start MainActivity in a new, cleared task and wipe both stored values, which
        // the joined string checks in one assertion.
        val home = tap(R.id.settings_home_out)!!
        assertEquals("com.example.tanhuos.MainActivity", home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertEquals("", PreferencesUtil.getString("user_phone") + PreferencesUtil.getString("user_id_card_status"))
    }

    // Versions compare part by part: "1.1" and "10.0.0" are newer than 1.0.0, "0.9.12" is not
    @Test fun upgradeComparesPaddedVersions() {
        open()
        // Each pair is a remote version and the version extra expected on the started service;
        // null means no service may start and the up-to-date toast must show instead, e.g. "1.1"
        // must start the service with "11".
        for ((remote, download) in listOf("1.0.0" to null, "0.9.12" to null, "1.1" to "11", "1.0.1" to "101", "10.0.0" to "1000")) {
            val value = JsonParser.parseString("[{\"value\":{\"version\":\"$remote\"}}]")
            Backend.server.state["customize"].asJsonObject.add("app_version", value)
            // Clears old toasts so the latest-toast check sees only this round's toast.
            ShadowToast.reset()
            tap(R.id.settings_home_upload)
            // nextStartedService also pops, so a service started in one round cannot be counted in
            // the next.
            val service = shadowOf(a).nextStartedService
            assertEquals(download, service?.getStringExtra("version"))
            assertEquals(if (download == null) "已经是最新版本" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun idCardStatusIsCachedOnceVerified() {
        // Status "0" stored before the screen opens must show as 已认证, and the button must then
        // open IdCardInfoActivity instead of IdCardActivity.
        PreferencesUtil.saveValue("user_id_card_status", "0")
        open() // no request: the server's status 1 would show 未认证
        assertEquals("已认证", text(R.id.settings_home_id_card))
        assertEquals("IdCardInfoActivity", screen(R.id.settings_home_id_card_button))
    }
}
