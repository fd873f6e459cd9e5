package com.example.tanhuos.ui.taobao

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.ServerTimeUtil
import com.example.tanhuos.utils.ToolUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The floating clock shown over other apps: the chosen source's time, or the countdown to the target.
 */
@SuppressLint("SimpleDateFormat", "ViewConstructor")
class ClockBallView private constructor(context: Context) : TimerTextView(context, null) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val dateFormat = SimpleDateFormat("HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT+8:00") }
    private var nowDate: Calendar? = null
    private var showMS = false
    private var auxiliary = false
    private var timeOffset = 0L
    private var timeType = "local"

    init {
        val size = ToolUtil.dip2px(context, 90.0)
        setWidth(size)
        setHeight(size)
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xCC222222.toInt())
        }
        setFrameListener {
            text = timeText(System.currentTimeMillis() + timeOffset)
        }
        clickWithTrigger {
            setStartAnimation(false)
            windowManager.removeView(this)
            EventBusUtils.post(EventCode.HIDE_CLOCK)
        }
    }

    /**
     * Keeps the activity's Calendar itself (null leaves countdown mode), so its later changes apply here too.
     */
    fun setNowDate(date: Calendar?) {
        nowDate = date
    }

    fun setShowMS(show: Boolean) {
        showMS = show
    }

    fun setAuxiliary(on: Boolean) {
        auxiliary = on
    }

    // A reply for a source that is no longer chosen is dropped, as on the clock screen.
    fun setTimeType(type: String) {
        timeType = type
        when (type) {
            "local" -> timeOffset = 0L
            "beijing" -> ServerTimeUtil.getTime(3) { if (timeType == type) timeOffset = it - System.currentTimeMillis() }
            "taobao" -> ServerTimeUtil.getTime(1) { if (timeType == type) timeOffset = it - System.currentTimeMillis() }
            "jd", "douyin", "suning" -> ServerTimeUtil.getTime(2) { if (timeType == type) timeOffset = it - System.currentTimeMillis() }
        }
    }

    fun showFloatView() {
        if (parent != null) return
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.END
        params.y = ToolUtil.dip2px(context, 120.0)
        text = timeText(System.currentTimeMillis() + timeOffset)
        windowManager.addView(this, params)
        setStartAnimation(true)
    }

    // Two lines as on the clock screen: "HH:mm", then the seconds ("ss", "ss.hh", with " 秒" when auxiliary).
    private fun timeText(now: Long): String {
        val date = nowDate
        if (date == null) {
            val str = dateFormat.format(Date(now))
            return str.substring(0, 5) + "\n" + seconds(str.substring(6, 8), now % 1000 / 10)
        }
        // The target moves on by whole hours once reached, as on the clock screen, which rolls the Calendar itself.
        var target = date.timeInMillis
        while (target <= now) {
            target += 60 * 60 * 1000
        }
        val left = target - now
        return String.format("%02d:%02d", left / (60 * 60 * 1000), left % (60 * 60 * 1000) / (60 * 1000)) +
                "\n" + seconds(String.format("%02d", left % (60 * 1000) / 1000), left % 1000 / 10)
    }

    private fun seconds(second: String, hundredths: Long): String {
        val text = if (showMS) second + String.format(".%02d", hundredths) else second
        return if (auxiliary) "$text 秒" else text
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ClockBallView? = null

        // One floating clock per application.
        fun getInstance(context: Context): ClockBallView {
            if (instance?.context != context.applicationContext) {
                instance = ClockBallView(context.applicationContext)
            }
            return instance!!
        }
    }
}
