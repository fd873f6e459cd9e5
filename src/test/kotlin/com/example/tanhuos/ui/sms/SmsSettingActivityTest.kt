/*
 * Exercises SmsSettingActivity under Robolectric: buying message credits through the pay sheet,
 * the count field and price rules, the push switch, changing the reminder phone, and refusing
 * numbers outside the mainland. JUnit creates one test instance per test, so each test gets its
 * own ActivityController, resumed in start() after Backend.reset(). Tests read and change
 * Backend.server.state through the state and user getters while the screen runs. v() and has()
 * search the activity window's decor view, so a pop-up counts as present only while its views are
 * in that hierarchy; this is how has() detects that the pay sheet or the phone editor has closed.
 */
package com.example.tanhuos.ui.sms

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.settle
import com.example.tanhuos.waitUntil
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsSettingActivityTest {
    /**
     * pushSwitchAndPhoneChange keeps this controller to pause, resume and destroy the same
     * activity that start() resumed.
     */
    private val controller = Robolectric.buildActivity(SmsSettingActivity::class.java)
    private lateinit var a: SmsSettingActivity
    /**
     * Getters rather than stored values, so every read goes through Backend.server at the moment
     * it is made.
     */
    private val state get() = Backend.server.state
    private val user get() = state["user"].asJsonObject
    /**
     * The exact toast text expected whenever a number outside the mainland is refused.
     */
    private val refused = "短信提醒暂支持国内部分地区\n中国港澳台、国际陆续接入"

    @Before fun start() {
        Backend.reset()
        a = controller.setup().get()
        settle()
    }

    private fun <T : View> v(id: Int): T = a.window.decorView.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Compares the resolved color resource with the view's current text color; for example, the
     * buy button must be RealWhiteColor_half once the count is 0.
     */
    private fun color(id: Int, color: Int) = assertEquals(a.getColor(color), v<TextView>(id).currentTextColor)
    private fun count(text: String) = v<EditText>(R.id.sms_buy_num).setText(text)
    /**
     * Returns null while the price layout is hidden, which the count test expects at a count of 0.
     */
    private fun price() = if (v<View>(R.id.sms_buy_price_layout).isShown) text(R.id.sms_buy_price) else null

    private fun tap(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        v<View>(id).performClick()
        settle()
    }

    private fun has(id: Int): Boolean {
        // Lets one second of looper time pass so a pop-up's dismissal can finish before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return a.window.decorView.findViewById<View>(id) != null
    }

    @Test fun buyOpensPaySheetAndWechatOrdersUnpaid() {
        // Ordering 5 through the wx choice must close the sheet and record one unpaid order wx1
        // for "5"; msg_margin is checked at 5 afterward.
        count("5")
        tap(R.id.sms_buy_button)
        tap(R.id.pay_type_pop_wx)
        assertFalse(has(R.id.pay_type_pop_wx))
        val orders = state["orders"].asJsonArray
        assertEquals("{\"order_id\":\"wx1\",\"msg_num\":\"5\",\"paid\":false}", orders[0].toString())
        assertEquals(5, state["msg_margin"].asInt)
        tap(R.id.sms_buy_button)
        // The ali choice and a tap on the sheet's background must each close it without adding an
        // order, so the list keeps its single entry.
        tap(R.id.pay_type_pop_ali)
        assertFalse(has(R.id.pay_type_pop_wx))
        tap(R.id.sms_buy_button)
        (v<View>(R.id.pay_type_pop_wx).parent as View).performClick() // a tap beside the choices
        assertFalse(has(R.id.pay_type_pop_wx))
        assertEquals(1, orders.size())
    }

    // Leading zeros go, 9999 at most, minus stops at 0 (empty is 0); the price is cut to 7 characters
    @Test fun countFieldAndPriceRules() {
        val field = v<EditText>(R.id.sms_buy_num)
        "123".forEach { field.text.insert(field.selectionStart, "$it") } // typed into the fresh field
        assertEquals("123", text(R.id.sms_buy_num))
        // 123 × 0.05 = 6.15, so the label reads "¥6.15".
        assertEquals("¥6.15", price())
        count("007")
        assertEquals("7", text(R.id.sms_buy_num))
        assertEquals("¥0.3500", price()) // 0.05 × 7 = 0.35000000000000003
        color(R.id.sms_buy_button, R.color.RealWhiteColor)
        // 123456 is over the cap, so the field must hold 9999; 9999 × 0.05 = 499.95, and the first
        // 7 characters give "¥499.95".
        count("123456")
        assertEquals("9999", text(R.id.sms_buy_num))
        assertEquals("¥499.95", price())
        // From 1, two minus taps must stop at 0; the price layout then hides and the buy button
        // turns half white.
        count("1")
        tap(R.id.sms_buy_delete)
        tap(R.id.sms_buy_delete)
        assertEquals("0", text(R.id.sms_buy_num))
        assertNull(price())
        color(R.id.sms_buy_button, R.color.RealWhiteColor_half)
        // Minus leaves an empty field empty, and plus on an empty field gives 1.
        count("")
        tap(R.id.sms_buy_delete)
        assertEquals("", text(R.id.sms_buy_num))
        tap(R.id.sms_buy_add)
        assertEquals("1", text(R.id.sms_buy_num))
    }

    /**
     * EventBus subscriber that records the code of every EventMessage posted while it is
     * registered; the test registers it only around the activity's destruction.
     */
    class Recorder {
        val codes = ArrayList<Int>()
        @Subscribe fun on(event: EventMessage) { codes.add(event.code) }
    }

    @Test fun pushSwitchAndPhoneChange() {
        // Waits until the phone number has loaded from the server before using the switch.
        waitUntil { text(R.id.sms_buy_phone) == "13800138000" }
        // The flag starts false, so the first tap must set it true, show 已开启 and turn the count
        // white; the second tap must undo all three.
        user.addProperty("msg_push", false)
        tap(R.id.sms_buy_switch)
        assertTrue(user["msg_push"].asBoolean)
        assertEquals("短信提醒已开启", text(R.id.sms_launch))
        color(R.id.sms_count, R.color.RealWhiteColor)
        tap(R.id.sms_buy_switch)
        assertFalse(user["msg_push"].asBoolean)
        assertEquals("短信提醒未开启", text(R.id.sms_launch))
        color(R.id.sms_count, R.color.BlackColor)

        tap(R.id.sms_buy_phone)
        val field = v<EditText>(R.id.sms_change_text)
        // With focus set, setText counts as user typing: 10 digits keep the button half white, and
        // 12 digits must be cut to 11, which makes the button white.
        shadowOf(a).setCurrentFocus(field) // the user types into it
        field.setText("1331234567")
        color(R.id.sms_change_btn, R.color.RealWhiteColor_half)
        field.setText("133123456789")
        assertEquals("13312345678", field.text.toString())
        color(R.id.sms_change_btn, R.color.RealWhiteColor)
        tap(R.id.sms_change_btn)
        assertEquals("13312345678", user["msg_phone"].asString)
        assertNull(ShadowToast.getTextOfLatestToast()) // mainland numbers, at the switch and here
        assertFalse(has(R.id.sms_change_text))
        waitUntil { text(R.id.sms_buy_phone) == "13312345678" }
        // a number no mainland carrier serves, set elsewhere: shown on return, refused by the switch
        user.addProperty("msg_phone", "85291234567")
        // Pausing and resuming must make the screen reload, so the number written straight into
        // the server state shows without a tap.
        controller.pause().resume()
        waitUntil { text(R.id.sms_buy_phone) == "85291234567" }
        tap(R.id.sms_buy_switch)
        waitUntil { ShadowToast.getTextOfLatestToast() == refused }

        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        // Destroying the activity must post exactly one event, CHANNEL_LIST_CHANGE.
        controller.pause().stop().destroy()
        EventBus.getDefault().unregister(recorder)
        assertEquals(listOf(EventCode.CHANNEL_LIST_CHANGE), recorder.codes)
    }

    @Test fun carrierCheckRefusesNonMainlandNumbers() {
        // The carrier check must refuse 85291234567 with the refused toast, keep the server's
        // msg_phone and leave the editor open.
        tap(R.id.sms_buy_phone)
        v<EditText>(R.id.sms_change_text).setText("85291234567")
        tap(R.id.sms_change_btn)
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertEquals("13800138000", user["msg_phone"].asString)
        assertTrue(has(R.id.sms_change_text))
    }
}
