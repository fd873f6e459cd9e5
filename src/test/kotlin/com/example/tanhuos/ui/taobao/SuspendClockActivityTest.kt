/*
 * Tests SuspendClockActivity under Robolectric: the clock source chosen and kept in CLOCK_TYPE,
 * the seconds formats, counting down to a target time set through a picker, and the floating
 * ClockBallView. setUp pauses Choreographer frames, so shown values change only when idle()
 * advances the main looper. wait() and waitUntil poll in 20 ms idle steps until a label matches a
 * value computed from System.currentTimeMillis(). offset() fakes server time sources by writing a
 * per-type offset into Backend.server.state, and a source with a 2-hour offset must show local
 * time plus 2 hours. gmt8() formats the expected clock text in GMT+8, while the picker values and
 * the skip time use the default zone.
 */
package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.*
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.utils.*
import com.example.tanhuos.settle
import com.example.tanhuos.waitUntil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.*

@RunWith(RobolectricTestRunner::class)
class SuspendClockActivityTest {
    // One hour in milliseconds, used for offsets and countdown arithmetic.
    private val hour = 3600_000L
    // Zeroes minutes, seconds and milliseconds, which truncates the Calendar to the start of its
    // hour.
    private fun toHour(c: Calendar) = listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { c.set(it, 0) }

    // frames only as the clock moves: the endless animations would keep idle() busy
    @Before fun setUp() { Backend.reset(); ShadowChoreographer.setPaused(true) }

    private fun start() = Robolectric.buildActivity(SuspendClockActivity::class.java).setup().get()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) { idle(700); findViewById<View>(id).performClick(); idle(20) }
    private fun gmt8(ms: Long) = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(ms)
    // Formats the time left as hours:minutes, e.g. 5 400 000 ms left gives 1 hour and 1 800 000 /
    // 60 000 = 30 minutes, "01:30".
    private fun left(target: Long) = (target - System.currentTimeMillis()).let { String.format("%02d:%02d", it / hour, it % hour / 60000) }
    // The key is the source type as a string; the tests use "1" with CLOCK_TYPE taobao and "2"
    // with the clock_jingdong button.
    private fun offset(type: String, ms: Long) = Backend.server.state["server_time_offset"].asJsonObject.addProperty(type, ms)
    // Re-evaluates text on each poll because the expected clock value moves with real time.
    private fun Activity.wait(id: Int, text: () -> String) = waitUntil { idle(20); text(id) == text() }
    private val wheels = listOf(R.id.options1, R.id.options2, R.id.options3)
    // Sets both switches directly instead of clicking them.
    private fun Activity.switches(ms: Boolean, aux: Boolean) {
        findViewById<Switch>(R.id.clock_ms).isChecked = ms
        findViewById<Switch>(R.id.clock_auxiliary).isChecked = aux
    }

    // The taobao source must be highlighted white and show local time plus the 2-hour offset;
    // clock_local drops the offset, and clock_jingdong stores "jd", which a fresh activity must
    // restore as its highlight.
    @Test fun clockShowsTheChosenSourceAndKeepsIt() {
        offset("1", 2 * hour)
        PreferencesUtil.saveValue("CLOCK_TYPE", "taobao")
        val a = start()
        val white = a.getColor(R.color.RealWhiteColor)
        assertEquals(white, a.findViewById<TextView>(R.id.clock_taobao).currentTextColor)
        a.wait(R.id.clock_text_view) { gmt8(System.currentTimeMillis() + 2 * hour) }
        a.tap(R.id.clock_local)
        a.wait(R.id.clock_text_view) { gmt8(System.currentTimeMillis()) }
        a.tap(R.id.clock_jingdong)
        assertEquals("jd", PreferencesUtil.getString("CLOCK_TYPE"))
        assertEquals(white, start().findViewById<TextView>(R.id.clock_jingdong).currentTextColor)
    }

    @Test fun secondsFormatsInBothModes() {
        val a = start()
        // In both modes and for all four switch combinations, the seconds label must be two
        // digits, followed by a dot and two digits when clock_ms is on, and by " 秒" when
        // clock_auxiliary is on.
        for (mode in listOf(R.id.clock_time, R.id.clock_curt)) {
            a.tap(mode)
            for (ms in listOf(false, true)) for (aux in listOf(false, true)) {
                a.switches(ms, aux)
                idle(20)
                assertTrue(a.text(R.id.clock_text_second).matches(Regex("\\d\\d" + (if (ms) "\\.\\d\\d" else "") + (if (aux) " 秒" else ""))))
            }
        }
    }

    @Test fun countdownTargetsTheNextHourUntilClockModeReturns() {
        val a = start()
        a.tap(R.id.clock_curt)
        // The next full hour, e.g. 14:37:12 becomes 15:00:00, which the skip row must show as the
        // default target.
        val next = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }.also(::toHour)
        assertTrue(a.findViewById<View>(R.id.clock_skip).isShown)
        assertEquals(SimpleDateFormat("HH:mm:ss").format(next.time), a.text(R.id.clock_skip_time))
        a.wait(R.id.clock_text_view) { left(next.timeInMillis) }
        // Back in clock mode, the skip row must hide and the main label must return to GMT+8 time.
        a.tap(R.id.clock_time)
        assertFalse(a.findViewById<View>(R.id.clock_skip).isShown)
        a.wait(R.id.clock_text_view) { gmt8(System.currentTimeMillis()) }
    }

    // Opens the picker, sets the three wheels to h, m and s, then idles 700 ms so the finish click
    // is spaced like any other tap.
    private fun Activity.pick(h: Int, m: Int, s: Int) {
        tap(R.id.clock_skip_time)
        val picker = ShadowDialog.getLatestDialog()
        listOf(h, m, s).forEachIndexed { i, v -> picker.findViewById<NumberPicker>(wheels[i]).value = v }
        idle(700)
        picker.findViewById<View>(R.id.tv_finish).performClick()
    }

    @Test fun pickerOutcomesAndHourlyRollOver() {
        val a = start()
        a.tap(R.id.clock_curt)
        val shown = a.text(R.id.clock_skip_time)
        a.tap(R.id.clock_skip_time)
        // The picker must open at the hour of the shown target, with minutes and seconds at zero.
        assertEquals(listOf(shown.substring(0, 2).toInt(), 0, 0), wheels.map { ShadowDialog.getLatestDialog().findViewById<NumberPicker>(it).value })

        // 00:00:01 is already past today, so it must be refused with a toast and the target must
        // stay unchanged.
        a.pick(0, 0, 1)
        assertEquals("请设置大于当前时间", ShadowToast.getTextOfLatestToast())
        assertEquals(shown, a.text(R.id.clock_skip_time))

        // 00:00:00 must be accepted and counted down to the coming midnight.
        a.pick(0, 0, 0)
        assertEquals("00:00:00", a.text(R.id.clock_skip_time))
        val midnight = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 0) }.also(::toHour)
        a.wait(R.id.clock_text_view) { left(midnight.timeInMillis) }

        // A target 2 s ahead; once it passes, the target must move one hour on, and just under an
        // hour left reads "00:59".
        val soon = Calendar.getInstance().apply { add(Calendar.SECOND, 2) }
        a.pick(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), soon.get(Calendar.SECOND))
        val hms = SimpleDateFormat("HH:mm:ss")
        assertEquals(hms.format(soon.time), a.text(R.id.clock_skip_time))
        soon.add(Calendar.HOUR, 1)
        a.wait(R.id.clock_skip_time) { hms.format(soon.time) }
        idle(20)
        assertEquals("00:59", a.text(R.id.clock_text_view))
    }

    @Test fun floatingClockFollowsTheScreenAndHidesOnTap() {
        // Without overlay permission, start must open the overlay settings screen for a result and
        // leave the ball detached.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = Robolectric.buildActivity(SuspendClockActivity::class.java).setup()
        val a = screen.get()
        a.tap(R.id.start_button)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivityForResult.intent.action)
        val ball = ClockBallView.getInstance(a.applicationContext)
        assertNull(ball.parent)

        ShadowSettings.setCanDrawOverlays(true)
        offset("2", 2 * hour)
        a.tap(R.id.clock_jingdong)
        a.switches(true, true)
        a.tap(R.id.start_button)
        assertNotNull(ball.parent)
        // With clock_jingdong at a 2-hour offset and both switches on, the ball must show HH:mm, a
        // newline, then dd.dd 秒.
        waitUntil { idle(20); ball.text.matches(Regex(gmt8(System.currentTimeMillis() + 2 * hour) + "\n\\d\\d\\.\\d\\d 秒")) }
        // 本地 tapped before the reply for a server source arrives; that reply waits for the next frame
        a.tap(R.id.clock_local)
        idle(700)
        // These two clicks skip the 700 ms spacing, so clock_jingdong's reply arrives after local
        // has been chosen; the ball must still end on local time.
        a.findViewById<View>(R.id.clock_jingdong).performClick()
        a.findViewById<View>(R.id.clock_local).performClick()
        settle()
        idle(20)
        waitUntil { idle(20); ball.text.startsWith(gmt8(System.currentTimeMillis()) + "\n") }
        // In countdown mode, the ball's first line must match the main label.
        a.tap(R.id.clock_curt)
        waitUntil { idle(20); ball.text.startsWith(a.text(R.id.clock_text_view) + "\n") }
        // a target reached while the floating clock shows, after the screen went away and came back
        val soon = Calendar.getInstance().apply { add(Calendar.SECOND, 3) }
        a.pick(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), soon.get(Calendar.SECOND))
        // The screen stops and restarts while the target is reached; the target must still move
        // one hour, and both the ball and the main label must read 00:59.
        screen.pause().stop().restart().resume()
        soon.add(Calendar.HOUR, 1)
        a.wait(R.id.clock_skip_time) { SimpleDateFormat("HH:mm:ss").format(soon.time) }
        waitUntil { idle(20); ball.text.startsWith("00:59\n") && a.text(R.id.clock_text_view) == "00:59" }

        val codes = mutableListOf<Int>()
        // Anonymous subscriber that records event codes only around the ball click.
        val listener = object { @Subscribe fun on(e: EventMessage) { codes.add(e.code) } }
        EventBus.getDefault().register(listener)
        // Tapping the ball must detach it and post exactly HIDE_CLOCK.
        ball.performClick()
        EventBus.getDefault().unregister(listener)
        assertNull(ball.parent)
        assertEquals(listOf(EventCode.HIDE_CLOCK), codes)
    }
}
