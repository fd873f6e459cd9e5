package com.example.tanhuos.ui.sms

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.settle
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsSettingActivityTest {
    private val controller = Robolectric.buildActivity(SmsSettingActivity::class.java)
    private lateinit var a: SmsSettingActivity
    private val state get() = Backend.server.state
    private val refused = "短信提醒暂支持国内部分地区\n中国港澳台、国际陆续接入"

    @Before fun start() {
        Backend.reset()
        a = controller.setup().get()
        settle()
    }

    private fun <T : View> v(id: Int): T = a.window.decorView.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun color(id: Int) = v<TextView>(id).currentTextColor
    private fun res(color: Int) = a.getColor(color)

    private fun tap(id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // past the click debounce and dialog animations
        v<View>(id).performClick()
        settle()
    }

    private fun count(text: String) = v<EditText>(R.id.sms_buy_num).setText(text)
    private fun price() = if (v<View>(R.id.sms_buy_price_layout).visibility == View.VISIBLE) text(R.id.sms_buy_price) else null

    // Whether a dialog view is shown, once closing animations are over
    private fun has(id: Int): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return a.window.decorView.findViewById<View>(id) != null
    }

    @Test fun buyingOpensThePaySheetAndWechatRecordsAnUnpaidOrder() {
        count("0")
        tap(R.id.sms_buy_button)
        assertTrue(!has(R.id.pay_type_pop_wx))
        count("5")
        assertEquals("¥0.25", price())
        assertEquals(res(R.color.RealWhiteColor), color(R.id.sms_buy_button))
        tap(R.id.sms_buy_button)
        tap(R.id.pay_type_pop_wx)
        assertTrue(!has(R.id.pay_type_pop_wx))
        val orders = state["orders"].asJsonArray
        assertEquals("5", orders[0].asJsonObject["msg_num"].asString)
        assertEquals(false, orders[0].asJsonObject["paid"].asBoolean)
        assertEquals(5, state["msg_margin"].asInt)
        tap(R.id.sms_buy_button)
        tap(R.id.pay_type_pop_ali)
        assertTrue(!has(R.id.pay_type_pop_wx))
        tap(R.id.sms_buy_button)
        (v<View>(R.id.pay_type_pop_wx).parent as View).performClick() // a tap outside the choices
        assertTrue(!has(R.id.pay_type_pop_wx))
        assertEquals(1, orders.size())
    }

    // Leading zeros go, 9999 is the most, minus stops at 0 (empty counts as 0); price = sale_price × count cut to 7 characters
    @Test fun countFieldAndPriceRules() {
        count("007")
        assertEquals("7", text(R.id.sms_buy_num))
        assertEquals("¥0.3500", price()) // 0.05 × 7 = 0.35000000000000003
        count("123456")
        assertEquals("9999", text(R.id.sms_buy_num))
        assertEquals("¥499.95", price())
        count("1")
        tap(R.id.sms_buy_delete)
        tap(R.id.sms_buy_delete)
        assertEquals("0", text(R.id.sms_buy_num))
        assertNull(price())
        count("")
        tap(R.id.sms_buy_delete)
        assertEquals("", text(R.id.sms_buy_num))
        tap(R.id.sms_buy_add)
        assertEquals("1", text(R.id.sms_buy_num))
        assertEquals(res(R.color.RealWhiteColor), color(R.id.sms_buy_button))
    }

    class Recorder {
        val codes = ArrayList<Int>()
        @Subscribe fun on(event: EventMessage) { codes.add(event.code) }
    }

    @Test fun pushSwitchAndPhoneChange() {
        state["user"].asJsonObject.addProperty("msg_push", false)
        tap(R.id.sms_buy_switch)
        assertEquals(true, state["user"].asJsonObject["msg_push"].asBoolean)
        assertEquals("短信提醒已开启", text(R.id.sms_launch))
        assertEquals(res(R.color.RealWhiteColor), color(R.id.sms_count))
        assertEquals(refused, ShadowToast.getTextOfLatestToast()) // no phone shown yet
        tap(R.id.sms_buy_switch)
        assertEquals(false, state["user"].asJsonObject["msg_push"].asBoolean)
        assertEquals("短信提醒未开启", text(R.id.sms_launch))
        assertEquals(res(R.color.BlackColor), color(R.id.sms_count))

        tap(R.id.sms_buy_phone)
        val field = v<EditText>(R.id.sms_change_text)
        println("DBG focus=" + field.requestFocus() + " cur=" + a.currentFocus + " ftm=" + field.isFocusableInTouchMode + " shown=" + field.isShown + " w=" + field.width + " hasWF=" + a.hasWindowFocus())
        field.setText("1331234567")
        assertEquals(res(R.color.RealWhiteColor_half), color(R.id.sms_change_btn))
        field.setText("133123456789")
        assertEquals("13312345678", field.text.toString())
        assertEquals(res(R.color.RealWhiteColor), color(R.id.sms_change_btn))
        ShadowToast.reset()
        tap(R.id.sms_change_btn)
        assertEquals("13312345678", state["user"].asJsonObject["msg_phone"].asString)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(!has(R.id.sms_change_text))

        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        controller.pause().stop().destroy()
        EventBus.getDefault().unregister(recorder)
        assertEquals(listOf(EventCode.CHANNEL_LIST_CHANGE), recorder.codes)
    }

    @Test fun carrierCheckRefusesNumbersNoMainlandCarrierServes() {
        tap(R.id.sms_buy_phone)
        v<EditText>(R.id.sms_change_text).setText("85291234567")
        tap(R.id.sms_change_btn)
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        assertEquals("13800138000", state["user"].asJsonObject["msg_phone"].asString)
        assertTrue(has(R.id.sms_change_text))
    }
}
