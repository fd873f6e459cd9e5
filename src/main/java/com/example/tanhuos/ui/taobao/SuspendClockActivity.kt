/*
 * Shows a live clock, either the current time of a chosen source or a countdown to a target time,
 * and mirrors its settings into the floating ClockBallView singleton. A per-frame listener on the
 * TimerTextView adds timeOffset to device time. It then formats the result either as GMT+8 wall
 * time or as the time left until nowDate, depending on is_curt. setTimeType picks the source and
 * saves it in preferences, and for network sources it fills timeOffset asynchronously from
 * ServerTimeUtil. The two mode buttons swap the rotating ring's image and direction, and the
 * picker dialog moves the countdown target.
 */
package com.example.tanhuos.ui.taobao

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.ui.view.TimerTextView
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ServerTimeUtil
import com.example.tanhuos.utils.ToolUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs

class SuspendClockActivity : BaseActivity() {

    /**
     * Built on the first showSecondAlter call and reused afterwards, so its wheel lists are
     * installed only that first time.
     */
    var pvNoLinkOptions: OptionsPickerView<String>? = null
    private lateinit var clock_text_view: TimerTextView
    private lateinit var clock_text_second: TextView
    private lateinit var clock_local: TextView
    private lateinit var clock_beijing: TextView
    private lateinit var clock_taobao: TextView
    private lateinit var clock_jingdong: TextView
    private lateinit var clock_douyin: TextView
    private lateinit var clock_suning: TextView
    private lateinit var clock_ms: Switch
    private lateinit var clock_auxiliary: Switch
    private lateinit var clock_skip_time: TextView
    /**
     * The three decorative rings that startAnimation spins forever, each with its own random
     * period.
     */
    private val backgroundCircleView = arrayListOf<ImageView>()
    /**
     * Saved source key, "local" when nothing is stored; each ServerTimeUtil callback compares
     * against it so replies for an earlier choice are dropped.
     */
    private var mType = PreferencesUtil.getString("CLOCK_TYPE", "local")

    private lateinit var circle_view_bg: ImageView
    private lateinit var animator : ObjectAnimator

    /**
     * Countdown target, null until the countdown button is first tapped; the frame listener and
     * the picker listener dereference it with !! and change it in place.
     */
    private var nowDate: Calendar? = null
    /**
     * True in countdown mode and false in clock mode; it picks the branch taken by the frame
     * listener.
     */
    private var is_curt = false
    /**
     * Wires every view, then starts the ring animations and applies the saved source last, because
     * setTimeType touches all six source buttons and needs them assigned.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suspend_clock)
        val clock_seg = findViewById<LinearLayout>(R.id.clock_seg)
        val clock_time = findViewById<TextView>(R.id.clock_time)
        val clock_curt = findViewById<TextView>(R.id.clock_curt)
        val clock_skip = findViewById<LinearLayout>(R.id.clock_skip)
        // Clock mode slides the selector back, hides the target row and restores the forward ring,
        // then clears the target in ClockBallView; the activity's own nowDate is kept, but a later
        // countdown tap rebuilds it anyway.
        clock_time.clickWithTrigger {
            clock_time.setTextColor(getColor(R.color.BlackColor))
            clock_curt.setTextColor(getColor(R.color.GraryHeavyColor))
            clock_skip.visibility = View.GONE
            ObjectAnimator.ofFloat(clock_seg, "translationX", 0f, ToolUtil.dip2px(this, 0.0).toFloat()).setDuration(200).start()
            is_curt = false
            circle_view_bg.setImageResource(R.mipmap.circle)

            // Pauses the running ring rotation and replaces the field with a fresh rotation whose
            // period is picked at random between 3000 and 4000 ms.
            animator.pause()
            animator  = ObjectAnimator.ofFloat(circle_view_bg, "rotation", 0f, 360f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                duration = (3000..4000).random().toLong()
            }
            animator.start()

            ClockBallView.getInstance(applicationContext).setNowDate(null)
        }
        // Countdown mode defaults the target to the next full hour and spins the reversed ring
        // image in the opposite direction.
        clock_curt.clickWithTrigger {
            clock_time.setTextColor(getColor(R.color.GraryHeavyColor))
            clock_curt.setTextColor(getColor(R.color.BlackColor))
            clock_skip.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(clock_seg, "translationX", 0f, ToolUtil.dip2px(this, 92.0).toFloat()).setDuration(200).start()
            is_curt = true

            // Adding one hour and then zeroing minutes, seconds and milliseconds gives the next
            // top of the hour: at 14:32:10 the target becomes 15:00:00, and at 23:40 the Calendar
            // rolls into tomorrow's 00:00:00.
            nowDate = Calendar.getInstance().apply {
                add(Calendar.HOUR, 1)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            ClockBallView.getInstance(applicationContext).setNowDate(nowDate)
            // This formatter uses the device's default zone, unlike the GMT+8 dateFormat used in
            // clock mode.
            val dateFormat = SimpleDateFormat("HH:mm:ss")
            val str = dateFormat.format(nowDate!!.time)
            clock_skip_time.text = str
            circle_view_bg.setImageResource(R.mipmap.fan_circle)
            animator.pause()
            animator  = ObjectAnimator.ofFloat(circle_view_bg, "rotation", 0f, -360f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                duration = (3000..4000).random().toLong()
            }
            animator.start()
        }


        // These lateinit views are assigned after the click lambdas above are created, which works
        // because those lambdas only read them when tapped.
        clock_skip_time = findViewById<TextView>(R.id.clock_skip_time)
        clock_text_second = findViewById<TextView>(R.id.clock_text_second)
        clock_text_view = findViewById<TimerTextView>(R.id.clock_text_view)
        clock_local = findViewById<TextView>(R.id.clock_local)
        clock_beijing = findViewById<TextView>(R.id.clock_beijing)
        clock_taobao = findViewById<TextView>(R.id.clock_taobao)
        clock_jingdong = findViewById<TextView>(R.id.clock_jingdong)
        clock_douyin = findViewById<TextView>(R.id.clock_douyin)
        clock_suning = findViewById<TextView>(R.id.clock_suning)
        // The clock-mode formatter is pinned to GMT+8 whatever the device zone is, and it must
        // exist before the frame listener first formats with it.
        dateFormat = SimpleDateFormat("HH:mm:ss")
        dateFormat.timeZone = (TimeZone.getTimeZone("GMT+8:00"))
        clock_ms = findViewById(R.id.clock_ms)
        // The switches only forward their state to ClockBallView here; the frame listener reads
        // isChecked directly on every frame to choose the seconds format.
        clock_ms.setOnCheckedChangeListener { _, isChecked ->
            ClockBallView.getInstance(applicationContext).setShowMS(isChecked)
        }
        clock_auxiliary = findViewById(R.id.clock_auxiliary)
        clock_auxiliary.setOnCheckedChangeListener { _, isChecked ->
            ClockBallView.getInstance(applicationContext).setAuxiliary(isChecked)
        }
        // Splits the label at fixed positions, so it relies on every writer of clock_skip_time
        // producing zero-padded HH:mm:ss text, which all of them in this class do.
        clock_skip_time.clickWithTrigger {
            val hour = clock_skip_time.text.toString().substring(0,2).toInt()
            val minute = clock_skip_time.text.toString().substring(3,5).toInt()
            val second = clock_skip_time.text.toString().substring(6,8).toInt()
            showSecondAlter(hour,minute,second)
        }
        // Runs once per frame while animation is on; now is the source-corrected time in epoch
        // milliseconds.
        clock_text_view.setFrameListener {
            var now = System.currentTimeMillis() + timeOffset
            // A jump of more than 50 seconds between frames re-runs setTimeType so that a network
            // source is fetched again. Such a jump happens when frames were stopped for a while or
            // when the device clock changed.
            if (abs(now - preTime) > 50 * 1000) {
                setTimeType(mType)
            }
            preTime = now
            if (is_curt) {
                // Milliseconds left until the target. Example: a target of 15:00:00.000 and a now
                // of 14:32:10.250 give 1,669,750 ms, which shows as "00:27" with seconds "49" and
                // hundredths "75".
                var timeNowStamp = nowDate!!.timeInMillis.minus(now)
                clock_text_view.text =  String.format("%02d:%02d", timeNowStamp / (60 * 60 * 1000),  (timeNowStamp % (60 * 60 * 1000))/(60 * 1000))
                // With the milliseconds switch on, the seconds get hundredths; the auxiliary
                // switch adds a seconds unit suffix.
                if (clock_ms.isChecked) {
                    if (clock_auxiliary.isChecked) {
                        clock_text_second.text = String.format("%02d.%02d 秒",  (timeNowStamp % (60 * 1000)) / 1000 , (timeNowStamp % 1000) / 10)
                    } else {
                        clock_text_second.text = String.format("%02d.%02d",  (timeNowStamp % (60 * 1000)) / 1000 , (timeNowStamp % 1000) / 10)
                    }
                } else {
                    if (clock_auxiliary.isChecked) {
                        clock_text_second.text = String.format("%02d 秒", (timeNowStamp % (60 * 1000)) / 1000)
                    } else {
                        clock_text_second.text = String.format("%02d", (timeNowStamp % (60 * 1000)) / 1000)
                    }
                }
                // Once the target is reached it moves forward by exactly one hour and the label is
                // refreshed, so the countdown restarts. The frame that detects this has already
                // shown the zero or slightly negative value.
                if (timeNowStamp <= 0) {
                    var newTime = nowDate!!.timeInMillis + (60 * 60 * 1000)
                    nowDate!!.timeInMillis = newTime
                    val dateFormat = SimpleDateFormat("HH:mm:ss")
                    val str = dateFormat.format(nowDate!!.time)
                    clock_skip_time.text = str
                }
            } else {
                // dateFormat yields "HH:mm:ss" in GMT+8, so characters 0 to 5 are hours and
                // minutes and characters 6 to 8 are seconds. Hundredths come from now % 1000 / 10,
                // so 14:05:09.437 shows "14:05" and "09.43".
                clock_text_view.text = dateFormat.format(Date(now)).substring(0,5)
                if (clock_ms.isChecked) {
                    if (clock_auxiliary.isChecked) {
                        clock_text_second.text = dateFormat.format(Date(now)).substring(6,8) + "." + String.format("%02d 秒", (now % 1000 / 10).toInt())
                    } else {
                        clock_text_second.text = dateFormat.format(Date(now)).substring(6,8) + "." + String.format("%02d", (now % 1000 / 10).toInt())
                    }
                } else {
                    if (clock_auxiliary.isChecked) {
                        clock_text_second.text = dateFormat.format(Date(now)).substring(6,8) + " 秒"
                    } else {
                        clock_text_second.text = dateFormat.format(Date(now)).substring(6,8)
                    }
                }
            }
        }
        // Starts frame delivery; onStop and onRestart turn it off and on again.
        clock_text_view.setStartAnimation(true)
        clock_local.clickWithTrigger {
            mType = "local"
            setTimeType(mType)
        }
        clock_beijing.clickWithTrigger {
            mType = "beijing"
            setTimeType(mType)
        }
        clock_taobao.clickWithTrigger {
            mType = "taobao"
            setTimeType(mType)
        }
        clock_jingdong.clickWithTrigger {
            mType = "jd"
            setTimeType(mType)
        }
        clock_douyin.clickWithTrigger {
            mType = "douyin"
            setTimeType(mType)
        }
        clock_suning.clickWithTrigger {
            mType = "suning"
            setTimeType(mType)
        }


        // Showing the floating clock needs the overlay permission; without it, this tap opens the
        // system settings page for this package with request code 1 and shows nothing.
        findViewById<View>(R.id.start_button).clickWithTrigger {
          if (!Settings.canDrawOverlays(this)) {
              var intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
              startActivityForResult(intent, 1)
          } else {
              ClockBallView.getInstance(applicationContext).showFloatView()
          }
        }
        // The rings and circle_view_bg must be in place before startAnimation, which iterates the
        // list and builds the field animator on circle_view_bg.
        backgroundCircleView.add(findViewById<ImageView>(R.id.clock_circle_big_1))
        backgroundCircleView.add(findViewById<ImageView>(R.id.clock_circle_big_2))
        backgroundCircleView.add(findViewById<ImageView>(R.id.clock_circle_big_3))
        circle_view_bg = findViewById<ImageView>(R.id.circle_view_bg)
        startAnimation()
        setTimeType(mType)
    }

    /**
     * Resets all six buttons to grey with black text, highlights the chosen one, sets timeOffset,
     * saves the key and informs ClockBallView. "local" sets the offset to 0 at once, while other
     * sources keep the previous offset until their callback arrives. An unknown key highlights
     * nothing and leaves the offset alone, but it is still saved.
     */
    private fun setTimeType(type: String) {
        clock_local.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_beijing.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_taobao.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_jingdong.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_douyin.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_suning.setBackgroundResource(R.drawable.radio_8_bg_grey)
        clock_local.setTextColor(resources.getColor(R.color.BlackColor))
        clock_beijing.setTextColor(resources.getColor(R.color.BlackColor))
        clock_taobao.setTextColor(resources.getColor(R.color.BlackColor))
        clock_jingdong.setTextColor(resources.getColor(R.color.BlackColor))
        clock_douyin.setTextColor(resources.getColor(R.color.BlackColor))
        clock_suning.setTextColor(resources.getColor(R.color.BlackColor))
        when (type) {
            "local" -> {
                timeOffset = 0L
                clock_local.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_local.setTextColor(resources.getColor(R.color.RealWhiteColor))
            }
            "beijing" -> {
                clock_beijing.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_beijing.setTextColor(resources.getColor(R.color.RealWhiteColor))
                ServerTimeUtil.getTime(3) {
                    // Server time minus device time at the moment of the callback. A server 1,200
                    // ms ahead gives +1200, which the frame listener adds to
                    // System.currentTimeMillis(). A reply after another source was picked is dropped.
                    if (mType == type) timeOffset = it - System.currentTimeMillis()
                }
            }
            "taobao" -> {
                clock_taobao.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_taobao.setTextColor(resources.getColor(R.color.RealWhiteColor))
                // Same offset rule as the "beijing" branch, with a different number passed to
                // ServerTimeUtil.
                ServerTimeUtil.getTime(1) {
                    if (mType == type) timeOffset = it - System.currentTimeMillis()
                }
            }
            "jd" -> {
                clock_jingdong.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_jingdong.setTextColor(resources.getColor(R.color.RealWhiteColor))
                ServerTimeUtil.getTime(2) {
                    if (mType == type) timeOffset = it - System.currentTimeMillis()
                }
            }
            "douyin" -> {
                clock_douyin.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_douyin.setTextColor(resources.getColor(R.color.RealWhiteColor))
                ServerTimeUtil.getTime(2) {
                    if (mType == type) timeOffset = it - System.currentTimeMillis()
                }
            }
            "suning" -> {
                clock_suning.setBackgroundResource(R.drawable.radio_8_bg_red)
                clock_suning.setTextColor(resources.getColor(R.color.RealWhiteColor))
                ServerTimeUtil.getTime(2) {
                    if (mType == type) timeOffset = it - System.currentTimeMillis()
                }
            }
        }
        // Saved on every call, including the resync calls made by the frame listener.
        PreferencesUtil.saveValue("CLOCK_TYPE", type)
        mType = type
        ClockBallView.getInstance(applicationContext).setTimeType(type)
    }

    /**
     * Each ring gets its own random period between 3000 and 4000 ms, so the rings drift apart.
     * Only the inner ring's animator is kept, so that the mode buttons can pause and replace it.
     */
    private fun startAnimation() {
        for (element in backgroundCircleView) {
            ObjectAnimator.ofFloat(element, "rotation", 0f, 360f).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                duration = (3000..4000).random().toLong()
            }.start()
        }
        animator  = ObjectAnimator.ofFloat(circle_view_bg, "rotation", 0f, 360f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            duration = (3000..4000).random().toLong()
        }
        animator.start()
    }

    /**
     * Corrected time seen at the last frame, used only for the 50-second jump check.
     */
    private var preTime = System.currentTimeMillis()

    /**
     * Milliseconds added to device time to get the chosen source's time, 0 for "local".
     */
    private var timeOffset = 0L

    private lateinit var dateFormat: SimpleDateFormat

    /**
     * Opens the wheel picker positioned on the current target time; a confirmed choice rewrites
     * the label, nowDate and ClockBallView's target.
     */
    private fun showSecondAlter(hour: Int, minute: Int, second: Int) {
        val mHoursOld: ArrayList<String> = arrayListOf()
        val mMinuteOld: ArrayList<String> = arrayListOf()
        val mSecondOld: ArrayList<String> = arrayListOf()
        // Hours get 0..23 and minutes and seconds get 0..59. Each list index equals its value, so
        // setSelectOptions(hour, minute, second) lands on the displayed target.
        for (i in 0..59) {
            if (i < 10) {
                mHoursOld.add("0${i}时")
                mMinuteOld.add("0${i}分")
                mSecondOld.add("0${i}秒")
            } else if(i < 24) {
                mHoursOld.add("${i}时")
                mMinuteOld.add("${i}分")
                mSecondOld.add("${i}秒")
            } else {
                mMinuteOld.add("${i}分")
                mSecondOld.add("${i}秒")
            }
        }
        // Only the first call builds the picker and installs the wheels; later calls reuse it.
        if (pvNoLinkOptions == null) {
            pvNoLinkOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
                val format = SimpleDateFormat("yyyy-MM-dd")
                // 00:00:00 is read as the coming midnight: today's date at 00:00:00 plus 24 hours.
                if (options1 == 0 && option2 == 0 && options3 == 0) {
                    clock_skip_time.text = String.format("%02d", options1) + ":" + String.format("%02d", option2) + ":" + String.format("%02d", options3)
                    val str = format.format(Calendar.getInstance().time)
                    // ToolUtil.stringToTime receives text such as "2024-01-01T00:00:00" built from
                    // today's date in the device zone.
                    nowDate!!.timeInMillis = ToolUtil.stringToTime(str + "T" + clock_skip_time.text.toString())
                    nowDate!!.timeInMillis = nowDate!!.timeInMillis + (24 * 60 * 60 * 1000)
                    ClockBallView.getInstance(applicationContext).setNowDate(nowDate)
                } else {
                    // Any other time is taken as today and accepted only if it is later than the
                    // uncorrected device time. Otherwise a toast asks for a later time and the
                    // target stays unchanged, so a time earlier today never rolls over to
                    // tomorrow.
                    val str = format.format(Calendar.getInstance().time).toString() + "T"+ String.format("%02d", options1) + ":" + String.format("%02d", option2) + ":" + String.format("%02d", options3)
                    if (ToolUtil.stringToTime(str) > System.currentTimeMillis()) {
                        clock_skip_time.text = String.format("%02d", options1) + ":" + String.format("%02d", option2) + ":" + String.format("%02d", options3)
                        nowDate!!.timeInMillis = ToolUtil.stringToTime(format.format(Calendar.getInstance().time) + "T" + clock_skip_time.text.toString())
                        ClockBallView.getInstance(applicationContext).setNowDate(nowDate)
                    } else {
                        ToolUtil.makeToast(this, "请设置大于当前时间").show()
                    }
                }
            })
                .setLayoutRes(R.layout.pickerview_deviation_options, object: CustomListener {
                    // The finish view passes the current wheel positions to the select listener
                    // through returnData() and then closes the dialog; the cancel image only
                    // closes it.
                    override fun customLayout(v: View?) {
                        val tongbu= v?.findViewById<TextView>(R.id.tv_finish)
                        val dialog= v?.findViewById<ImageView>(R.id.iv_cancel)
                        tongbu?.clickWithTrigger {
                            pvNoLinkOptions?.returnData()
                            pvNoLinkOptions?.dismiss()
                        }
                        dialog?.clickWithTrigger {
                            pvNoLinkOptions?.dismiss()
                        }
                    }
                } )
                .build()

            pvNoLinkOptions?.setNPicker(mHoursOld,mMinuteOld,mSecondOld)
        }
        // Runs on every call, so reopening the picker shows the current target rather than the
        // last wheel positions.
        pvNoLinkOptions?.setSelectOptions(hour,minute,second)
        pvNoLinkOptions?.show()
    }


    /**
     * Resumes the frame updates stopped in onStop; if the stop lasted more than 50 seconds, the
     * first frame re-syncs the source.
     */
    override fun onRestart() {
        super.onRestart()

        clock_text_view.setStartAnimation(true) //开启。

    }

    /**
     * Stops frame updates while the screen is not visible.
     */
    override fun onStop() {
        super.onStop()

        clock_text_view.setStartAnimation(false)

    }
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Rewrites the target label from nowDate, which the frame listener or the picker may have
     * moved; nothing happens while no target exists.
     */
    override fun onResume() {
        super.onResume()
        nowDate?.apply {
            val dateFormat = SimpleDateFormat("HH:mm:ss")
            val str = dateFormat.format(nowDate!!.time)
            clock_skip_time.text = str
        }
    }

    override fun onMessage(event: EventMessage) {
        when(event.code) {
            EventCode.HIDE_CLOCK -> {

            }
        }
    }

    override fun isRegisteredEventBus(): Boolean {
       return true
    }

}
