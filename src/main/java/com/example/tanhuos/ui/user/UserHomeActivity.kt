/*
 * A profile tab fragment that loads the signed-in user's data into views and refreshes it whenever
 * the fragment is resumed or shown again. Each request's success callback writes its own views.
 * The shared userInfo field is null until the first user-info response arrives, and the mute
 * switch, time range and membership entry do nothing before then. The do-not-disturb range moves
 * in a loop: showTimeAlter collects two hours, setPushTime sends them to the server and patches
 * userInfo, and setViewData redraws the range and saves it to preferences.
 */
package com.example.tanhuos.ui.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.UserInfoData
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.lemon.LemonShoppingActivity
import com.example.tanhuos.ui.lemon.SigninActivity
import com.example.tanhuos.ui.message.MessageRootActivity
import com.example.tanhuos.ui.settings.MessageActivity
import com.example.tanhuos.ui.settings.NoticeRepairActivity
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.ui.sms.SmsSettingActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

//我的
class UserHomeActivity : BaseFragment() {

    /**
     * 个人信息
     */
    private lateinit var userAvatarView: ImageView
    private lateinit var userNameView: TextView
    /**
     * Shows the current mute range as "HH:00-HH:00" or the all-day text; tapping it opens the hour
     * picker.
     */
    private lateinit var userTimeButton: TextView

    /**
     * 积分
     */
    private lateinit var userPointView: TextView

    /**
     * 动态条数
     */
    private lateinit var userDynamicView: TextView


    /**
     * Auto-scrolling text banner filled from the "members_banner" customize response once that
     * request succeeds.
     */
    private lateinit var userVipTipView: Banner<JsonArray, TextBannerAdapter>

    /**
     * Its checked state is set by setViewData from begin_push, so after a successful update it
     * follows the server value, not just the user's tap.
     */
    private lateinit var userHornOffButton: Switch


    /**
     * Hidden at the start of each getCheckReject call and shown only when a listed item has
     * check_status 2.
     */
    private lateinit var dynamic_number_reject: TextView

    /**
     * Becomes VISIBLE when the summed unread count is positive, otherwise INVISIBLE, which keeps
     * its layout space.
     */
    private lateinit var messageDot: TextView
    private lateinit var vipBuy: TextView
    /**
     * Shown when "/user/msg_margin" returns 0 or less and hidden when it is positive.
     */
    private lateinit var user_home_sms_count: TextView
    private lateinit var signTextView: TextView
    /**
     * Latest user info from the server, also patched locally after a push-time update; null until
     * the first response arrives.
     */
    private var userInfo: UserInfoData? = null
    /**
     * Twenty-four hour labels whose list index equals the hour, so picker positions can be sent
     * directly as hour numbers.
     */
    private val timeData = ArrayList<String>()

    init {
        // Pads single digits by hand: i = 5 gives "05:00" and i = 15 gives "15:00".
        for (i in 0..23) {
            if (i < 10) {
                timeData.add("0" + i + ":00")
            } else {
                timeData.add("$i:00")
            }

        }
    }

    /**
     * Binds every view before any request is started, because the success callbacks write into
     * these lateinit fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_user_home, container, false)
        root.findViewById<RelativeLayout>(R.id.user_home_message).clickWithTrigger {
            startActivity(
                Intent().setClass(
                    context!!,
                    MessageRootActivity::class.java
                )
            )
        }
        signTextView = root.findViewById(R.id.point_number)
        userAvatarView = root.findViewById(R.id.user_home_avatar)
        messageDot = root.findViewById(R.id.user_home_message_dot)
        userNameView = root.findViewById(R.id.user_home_name)
        userVipTipView = root.findViewById(R.id.user_home_vip_tip)
        userTimeButton = root.findViewById(R.id.user_home_time)
        userPointView = root.findViewById(R.id.point_draw_tip)
        userHornOffButton = root.findViewById(R.id.user_home_horn_button)
        userDynamicView = root.findViewById(R.id.dynamic_number)
        vipBuy = root.findViewById(R.id.user_home_vip_buy)
        dynamic_number_reject = root.findViewById(R.id.dynamic_number_reject)
        user_home_sms_count = root.findViewById(R.id.user_home_sms_count)
        // The click handlers are bound at once; those that need the user info wait for it.
        Api.getUserInfo().success {
            setViewData(it)
        }.setLifecycle(this)
        initEvent(root)
        // The "data" array of this response becomes the banner's item list.
        HttpHelps.get().getJsonObject("/user/customize", hashMapOf("key" to "members_banner"))
            .success {
                val list: MutableList<JsonElement> = ArrayList()
                list.addAll(it.get("data").asJsonArray)
                userVipTipView.setAdapter(TextBannerAdapter(list))
                // Disabling user input leaves the banner moving only by its own auto-play, which
                // start() begins.
                userVipTipView.setUserInputEnabled(false)
                userVipTipView.setIndicator(CircleIndicator(context), false)
                userVipTipView.start()
            }
            .setLifecycle(this)
        root.findViewById<View>(R.id.user_home_lemon_shopping).clickWithTrigger{
            startActivity(Intent(activity,LemonShoppingActivity::class.java))

        }
        return root
    }

    /**
     * Runs on every return to this screen, so the message dot, check status, points, sign-in tip,
     * post count, SMS warning and user info are all reloaded after any launched activity finishes.
     */
    override fun onResume() {
        super.onResume()
        getMessage()
        getCheckReject()
        Api.getUserInfo().success {
            // Only this path stores the phone fields; the user-info loads in onCreateView and
            // onHiddenChanged only redraw the views.
            PreferencesUtil.saveValue("user_phone", it.phone)
            PreferencesUtil.saveValue("phone_code", it.phone_code)
            setViewData(it)
        }.setLifecycle(this)
        HttpHelps.get().getJsonObject("/points_mall/points_num")
            .success {
                signTextView.text = it.get("data").asJsonObject.get("points").asString
            }
            .setLifecycle(this)
        HttpHelps.get().getJsonObject("/points_mall/points_sign_in")
            .success {
                // The sign-in tip is hidden once "is_sign" is true for today's response and shown
                // again while it is false.
                if (it.get("data").asJsonObject.get("is_sign").asBoolean) {
                    userPointView.visibility = View.GONE
                } else {
                    userPointView.visibility = View.VISIBLE
                }
            }
            .setLifecycle(this)
        HttpHelps.get().getJsonObject("/user/dynamic_count")
            .success {
                userDynamicView.text = it.get("data").asJsonObject.get("count").asString
            }
        HttpHelps.get().getJsonObject("/user/msg_margin")
            .success {
                if (it.get("data").asInt > 0) {
                    user_home_sms_count.visibility = View.GONE
                } else {
                    user_home_sms_count.visibility = View.VISIBLE
                }

            }
            .setLifecycle(this)
    }

    /**
     * When the fragment is shown again, user info and unread messages are reloaded; the context
     * check skips this while the fragment is detached.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && context != null) {
            Api.getUserInfo().success {
                setViewData(it)
            }.setLifecycle(this)
            getMessage()
        }
    }

    /**
     * Caches the data in userInfo, saves the mute hours and the level to preferences, and redraws
     * the name, avatar, membership button text and mute controls.
     */
    @SuppressLint("SetTextI18n")
    private fun setViewData(data: UserInfoData) {
        userInfo = data
        // Preferences are written only while muting is on, so after it is switched off they keep
        // the last active range for the switch to restore.
        if (data.begin_push != "-1") {
            PreferencesUtil.saveValue("begin_push", data.begin_push)
            PreferencesUtil.saveValue("end_push", data.end_push)
        }

        // An empty image string leaves the avatar view with whatever it already showed.
        if (data.head_image.isNotEmpty()) {
            Glide.with(this)
                .load(data.head_image)
                .into(userAvatarView)
        }
        userNameView.text = data.name
        if (data.level > 0) {
            PreferencesUtil.saveValue("user_old_lever", data.level)
            vipBuy.text = "续费"
        } else {
            vipBuy.text = "立即开通"
        }
        if (data.begin_push != "-1") {
            userHornOffButton.setChecked(true);
            // Both hours "0" is treated as all-day muting and shows the all-day label instead of a
            // range.
            if (data.begin_push == "0" && data.end_push == "0") {
                userTimeButton.text = "全天屏蔽"
            } else {
                var begin = data.begin_push
                var end = data.end_push
                // Pads each hour to two digits: begin_push "8" and end_push "20" display as
                // "20:00-08:00", with end_push printed first.
                if (Integer.parseInt(begin) < 10) {
                    begin = "0" + begin
                }
                if (Integer.parseInt(end) < 10) {
                    end = "0" + end
                }
                userTimeButton.text = "$end:00-$begin:00"
            }
        } else {
            userHornOffButton.setChecked(false);
        }
    }

    /**
     * Wires the navigation entries and the mute controls; the mute, time and membership handlers
     * check userInfo because it may still be null.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun initEvent(root: View) {
        root.findViewById<LinearLayout>(R.id.user_home_info).clickWithTrigger {
            // The avatar tap below opens the same activity with the same request code.
            startActivityForResult(Intent().setClass(context!!, UserInfoActivity::class.java), 1)
        }
        root.findViewById<View>(R.id.user_home_dynamic).clickWithTrigger {
            val intent = Intent(context, UserCenterActivity::class.java)
            intent.putExtra("user_id", PreferencesUtil.getString("user_id"))
            startActivity(intent)
        }
        root.findViewById<View>(R.id.user_home_avatar).clickWithTrigger {
            startActivityForResult(Intent().setClass(context!!, UserInfoActivity::class.java), 1)
        }
        root.findViewById<View>(R.id.user_home_sign).clickWithTrigger {
            startActivity(Intent(activity, SigninActivity::class.java))
        }
        root.findViewById<LinearLayout>(R.id.user_home_help).clickWithTrigger {
            startActivity(Intent(context, HelpCenterRootActivity::class.java))
        }
        root.findViewById<LinearLayout>(R.id.user_home_notice_setting).clickWithTrigger {
            startActivity(Intent(context, MessageActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_notice_repair).clickWithTrigger {
            startActivity(Intent(context, NoticeRepairActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_shield).clickWithTrigger {
            startActivity(Intent(context, ShieldListActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_merchant).clickWithTrigger {
            startActivity(Intent(context, MerchantActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_setting).clickWithTrigger {
            startActivity(Intent(context, SettingsActivity::class.java))
        }
        root.findViewById<View>(R.id.user_home_sms).clickWithTrigger {
            startActivity(Intent(context, SmsSettingActivity::class.java))
        }
        // Toggles muting against the server instead of trusting the switch's own state, using
        // userInfo.begin_push == "-1" to mean muting is off.
        userHornOffButton.clickWithTrigger {
            if (userInfo != null) {
                if (userInfo!!.begin_push == "-1") {
                    // These are the last active hours saved by setViewData; "-1" means none were
                    // ever saved, so the picker opens at 20 and 8 instead.
                    val begin_push = PreferencesUtil.getString("begin_push", "-1")
                    val end_push = PreferencesUtil.getString("end_push", "-1")
                    if (begin_push == "-1" || end_push == "-1") {
                        showTimeAlter(20, 8)
                    } else {
                        // Arguments are passed crosswise because setPushTime swaps them again, so
                        // the saved begin_push and end_push go back to the server unchanged.
                        setPushTime(end_push, begin_push)
                    }
                } else {
                    // Sending "-1" for both hours turns muting off, and the success callback
                    // unchecks the switch through setViewData.
                    setPushTime("-1", "-1")
                }
            }
        }
        userTimeButton.clickWithTrigger {
            if (userInfo != null) {
                // The first column is preselected with end_push and the third with begin_push,
                // matching the order of the displayed range. With muting off it opens at 20 then 8.
                if (userInfo!!.begin_push == "-1") showTimeAlter(20, 8) else showTimeAlter(
                    Integer.parseInt(userInfo!!.end_push),
                    Integer.parseInt(userInfo!!.begin_push)
                )
            }
        }
        // The membership purchase screen opens only after user info has loaded.
        root.findViewById<RelativeLayout>(R.id.user_home_members).clickWithTrigger {
            if (userInfo != null) {
                startActivity(Intent(context!!, BuyActivity::class.java))
            }
        }
    }

    /**
     * Asks for the home message summary and adds up every entry's unread_num; for example, counts
     * 2, 0 and 1 give 3 and show the dot.
     */
    fun getMessage() {
        HttpHelps.get().getJsonObject("/user/message/home")
            .success {
                var count = 0

                for (item in it.get("data").asJsonObject.get("result").asJsonArray) {
                    count += item.asJsonObject.get("unread_num").asInt
                }
                if (count > 0) {
                    messageDot.visibility = View.VISIBLE
                } else {
                    // The error callback is empty, so a failed request leaves the dot as it was.
                    messageDot.visibility = View.INVISIBLE
                }

            }.error {
            }
            .setLifecycle(this)
    }

    /**
     * Scans only the first page of ten of the user's own items with dynamic_type "2", using the
     * user_id stored in preferences as the author.
     */
    fun getCheckReject() {
        // Reset before the request so an earlier positive result does not stay visible when the
        // new list contains no match.
        dynamic_number_reject.visibility = View.INVISIBLE
        HttpHelps.get().getJsonObject("/user/home"
            , hashMapOf(
                "author_user_id" to PreferencesUtil.getString("user_id"),
                "dynamic_type" to "2",
                "page_size" to "10",
                "page_num" to "1"
            )
        )
            .success {
                if (it.get("data").asJsonObject.get("items").asJsonArray.size() > 0) {
                    val array = it.get("data").asJsonObject.get("items").asJsonArray
                    if (array.size() > 0) {
                        for (i in 0..array.size() - 1) {
                            // Stops at the first item whose check_status is 2, because one match
                            // is enough to show the label.
                            if (array.get(i).asJsonObject.get("check_status").asInt == 2) {
                                dynamic_number_reject.visibility = View.VISIBLE
                                break
                            }
                        }
                    }
                }
            }.error {
            }
            .setLifecycle(this)
    }

    //选项选择器
    internal var pvNoLinkOptions: OptionsPickerView<String>? = null
    /**
     * The parameters are swapped on the way out: begin goes to end_push and end goes to
     * begin_push. Picking 20 in the first column and 8 in the third sends end_push "20" and
     * begin_push "8", which displays as "20:00-08:00".
     */
    internal fun setPushTime(begin: String, end: String) {
        HttpHelps.get()
            .put_json(
                "/user/", hashMapOf(
                    "begin_push" to end.toString(),
                    "end_push" to begin.toString()
                )
            )
            .success {
                // userInfo is patched with the same swapped values and redrawn through
                // setViewData, so the switch and label change only after the server accepts the
                // update.
                if (userInfo != null) {
                    userInfo!!.begin_push = end
                    userInfo!!.end_push = begin
                    setViewData(userInfo!!)
                    PreferencesUtil.saveValue("user_phone", userInfo!!.phone)
                }

            }
            .setLifecycle(this)
    }

    /**
     * The picker is built once and reused; each call only moves the first and third columns to the
     * given hours and shows it.
     */
    private fun showTimeAlter(begin: Int, end: Int) {
        if (pvNoLinkOptions == null) {
            // The listener receives column positions, and because timeData's index equals the
            // hour, positions 20 and 8 are sent as "20" and "8".
            pvNoLinkOptions = OptionsPickerBuilder(context,
                OnOptionsSelectListener { option1, option2, options3, v ->
                    //返回的分别是三个级别的选中位置
                    setPushTime(option1.toString(), options3.toString())
                })
                .setLayoutRes(R.layout.pickerview_custom_options)
                { v ->
                    //自定义布局中的控件初始化及事件处理
                    val ivCancel = v.findViewById(R.id.iv_cancel) as ImageView
                    val tvFinish = v.findViewById(R.id.tv_finish) as TextView
                    ivCancel.setOnClickListener {
                        pvNoLinkOptions!!.dismiss()
                    }
                    tvFinish.setOnClickListener {
                        // returnData hands the current selections to the listener above, which
                        // starts setPushTime before the dialog is dismissed.
                        pvNoLinkOptions!!.returnData()
                        pvNoLinkOptions!!.dismiss()
                    }
                }
                .build()
            // Three columns: start hour, a single fixed separator, end hour; the separator is
            // always position 0.
            pvNoLinkOptions!!.setNPicker(timeData, listOf("至"), timeData)
        }
        pvNoLinkOptions!!.setSelectOptions(begin, 0, end)
        pvNoLinkOptions!!.show()
    }

}
