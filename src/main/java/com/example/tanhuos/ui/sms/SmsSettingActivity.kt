/*
 * Lets the user turn SMS reminders on or off, change the phone number they go to, and buy a number
 * of messages. onCreate binds the views and wires the switch, the count field with its minus and
 * plus buttons, and the buy button. It then loads the per-message price into per, which the count
 * watcher multiplies by the count to show a total. getUserInfo runs on every onResume and after a
 * saved number change, writing the stored phone into sms_buy_phone, which the switch reuses for
 * its carrier check.
 */
package com.example.tanhuos.ui.sms

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.ResponseBody
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.rayhahah.library.core.EHttp

class SmsSettingActivity : AppCompatActivity() {
    private lateinit var sms_buy_switch: Switch
    private lateinit var sms_bg: RelativeLayout
    private lateinit var sms_launch: TextView
    private lateinit var sms_buy_phone: TextView
    private lateinit var sms_buy_button: TextView
    private lateinit var sms_buy_num: EditText
    private lateinit var sms_count: TextView
    private lateinit var sms_buy_text: TextView
    private lateinit var sms_buy_price_layout: LinearLayout
    private lateinit var sms_buy_price: TextView
    private lateinit var sms_buy_other_layout: LinearLayout
    private lateinit var sms_buy_maotai_layout: LinearLayout
    /**
     * Price per message, used only by the count watcher. It starts at 0.08 and is replaced by
     * data.sale_price once the msg_pay_config request succeeds, so counts typed before that
     * response are priced at 0.08.
     */
    private var per = 0.08

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_setting)

        sms_count = findViewById(R.id.sms_count)
        sms_buy_text = findViewById(R.id.sms_buy_text)
        sms_launch = findViewById(R.id.sms_launch)
        sms_bg = findViewById(R.id.sms_bg)
        sms_buy_switch = findViewById(R.id.sms_buy_switch)
        sms_buy_phone = findViewById(R.id.sms_buy_phone)
        sms_buy_button = findViewById(R.id.sms_buy_button)
        sms_buy_price_layout = findViewById(R.id.sms_buy_price_layout)
        sms_buy_num = findViewById(R.id.sms_buy_num)
        sms_buy_price = findViewById(R.id.sms_buy_price)

        sms_buy_phone.clickWithTrigger {
            showChangePhone()
        }

        sms_buy_num.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Strips one leading zero when more digits follow, so "05" becomes "5". setText
                // re-enters this watcher, so "005" goes to "05" and then to "5". A lone "0" is
                // kept.
                if (sms_buy_num.text.length >1 && sms_buy_num.text.subSequence(0, 1).toString() == "0") {
                    sms_buy_num.setText(sms_buy_num.text.subSequence(1, sms_buy_num.text.length))
                }

                // A positive count brightens the buy button and shows the price. Empty text or "0"
                // dims the button and hides the price.
                if (sms_buy_num.text.isNotEmpty() && sms_buy_num.text.toString().toFloat() > 0) {
                    sms_buy_button.setTextColor(resources.getColor(R.color.RealWhiteColor))
                    sms_buy_price_layout.visibility = View.VISIBLE
                    sms_buy_price.text = "¥"+(per*sms_buy_num.text.toString().toFloat())
                    // Keeps the price text to seven characters, the "¥" plus six more. For 9999 at
                    // 0.08 the product is about 799.92, so any longer floating-point tail is cut
                    // and the label reads ¥799.92.
                    if (sms_buy_price.text.length > 7) {
                        sms_buy_price.text = sms_buy_price.text.subSequence(0, 7)
                    }
                } else {
                    sms_buy_button.setTextColor(resources.getColor(R.color.RealWhiteColor_half))
                    sms_buy_price_layout.visibility = View.GONE
                }

                // Caps the count at 9999. The setText re-runs this watcher, so the price shown is
                // recomputed for 9999.
                if (sms_buy_num.text.isNotEmpty() && sms_buy_num.text.toString().toFloat() > 9999) {
                    sms_buy_num.setText("9999")
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        sms_buy_switch.clickWithTrigger{
            // Inside the click handler isChecked already holds the new state. Turning on brightens
            // the card, saves msg_push=true, and checks the carrier of the number currently shown.
            if (it.isChecked) {
                sms_count.setTextColor(resources.getColor(R.color.RealWhiteColor))
                sms_buy_text.setTextColor(resources.getColor(R.color.RealWhiteColor))
                sms_launch.setTextColor(resources.getColor(R.color.RealWhiteColor_half))
                sms_bg.background = resources.getDrawable(R.mipmap.massage_bg)
                sms_launch.text = "短信提醒已开启"

                HttpHelps.get().put_json("/user/", hashMapOf("msg_push" to true)).success { }.setLifecycle(this)

                EHttp{
                    // The number is read from the label that getUserInfo fills. If the user
                    // profile has not loaded yet, the check runs on whatever the label holds.
                    baseUrl = "https://www.baifubao.com/callback?cmd=1059&callback=phone&phone=${sms_buy_phone.text}"
                    src = ""
                }.go<ResponseBody>(
                    { res ->
                        // the lookup reports the carrier; only mainland carriers are supported
                        if(!res.data.contains("联通")&&!res.data.contains("电信")&&!res.data.contains("移动")){
                            ToolUtil.makeToast(this, "短信提醒暂支持国内部分地区\n中国港澳台、国际陆续接入").show()
                        }
                    },
                    { _, _ -> },
                    { _, _ -> }
                )
            }else{
                // Turning off restores the grey card and saves msg_push=false, with no carrier
                // check.
                sms_count.setTextColor(resources.getColor(R.color.BlackColor))
                sms_buy_text.setTextColor(resources.getColor(R.color.BlackColor))
                sms_launch.setTextColor(resources.getColor(R.color.GraryHeavyColor))
                sms_bg.background = resources.getDrawable(R.mipmap.bg_gray)
                sms_launch.text = "短信提醒未开启"
                HttpHelps.get().put_json("/user/", hashMapOf("msg_push" to false)).success { }.setLifecycle(this)
            }
        }

        sms_buy_button.clickWithTrigger {
            // The buy button opens the payment dialog only for a positive count. A dimmed button
            // still receives taps but does nothing while the count is empty or zero.
            if (sms_buy_num.text.isNotEmpty() && sms_buy_num.text.toString().toInt() > 0) {
                showPopView()
            }
        }

        findViewById<TextView>(R.id.sms_buy_delete).clickWithTrigger {
            // The minus button treats non-numeric or empty text as 0 and only decrements above 0,
            // so the count never goes below zero.
            if ((sms_buy_num.text.toString().toIntOrNull() ?: 0) > 0) {
                sms_buy_num.setText((sms_buy_num.text.toString().toInt() - 1).toString())
            }
        }

        findViewById<TextView>(R.id.sms_buy_add).clickWithTrigger {
            // The plus button starts from 0 when the field is empty, so the first tap gives "1".
            // The watcher then applies the 9999 cap.
            sms_buy_num.setText(((sms_buy_num.text.toString().toIntOrNull() ?: 0) + 1).toString())
        }

        findViewById<ImageButton>(R.id.sms_back).clickWithTrigger {
            finish()
        }

        sms_buy_other_layout = findViewById(R.id.sms_buy_other_layout)
        sms_buy_maotai_layout = findViewById(R.id.sms_buy_maotai_layout)
        // This request's result is ignored; the empty success block does nothing with it.
        HttpHelps.get().get_json("/user/msg_radar").success { }.setLifecycle(this)
        HttpHelps.get().get_json("/user/msg_pay_config").success{
            // Reads data.sale_price from the raw JSON as a double. The price label is not
            // recomputed here, so it changes only on the next edit of the count.
            per = Gson().fromJson(it,JsonObject::class.java).get("data").asJsonObject.get("sale_price").asDouble
        }.setLifecycle(this)
    }

    /**
     * Shows the payment-method sheet. Every path dismisses it: the wx row, the ali row, or a tap
     * on the sheet's background.
     */
    fun showPopView() {
        val popView =
            LayoutInflater.from(this).inflate(R.layout.pay_type_pop, null, false)
        val wx: LinearLayout = popView.findViewById(R.id.pay_type_pop_wx)
        val ali: LinearLayout = popView.findViewById(R.id.pay_type_pop_ali)
        val dialogPlus: DialogPlus = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(popView))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        wx.clickWithTrigger {
            dialogPlus.dismiss()
            // The wx row sends the current count as msg_num to the purchase endpoint. Its response
            // is not handled here.
            HttpHelps.get().get("/user/weixinbuy_msg", hashMapOf("msg_num" to sms_buy_num.text.toString()))
                .success { }.setLifecycle(this)
        }
        // The ali row only closes the sheet and makes no request.
        ali.clickWithTrigger {
            dialogPlus.dismiss()
        }
        popView.clickWithTrigger {
            dialogPlus.dismiss()
        }

        dialogPlus.show()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the displayed phone each time the screen comes to the front.
        getUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Broadcasts CHANNEL_LIST_CHANGE when the screen is torn down, for any subscriber on the
        // event bus.
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
    }

    fun getUserInfo() {
        Api.getUserInfo().success {
            // msg_phone is the number reminders go to. Both the switch's carrier check and the
            // change dialog rely on this label.
            sms_buy_phone.text = it.msg_phone
        }.setLifecycle(this)
    }

    @SuppressLint("SetTextI18n")
    internal fun showMemberInfo() {
        val descView = LayoutInflater.from(this).inflate(R.layout.taobao_member_dialog, null, false)
        descView.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolUtil.mScreenHeight(this).toInt())
        val des_top: TextView = descView.findViewById(R.id.taobao_member_go)
        val des_content: TextView = descView.findViewById(R.id.taobao_member_des)
        des_content.text = "即享自营店重磅上新通知"

        val desDialogPlus = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(descView))
            .setOverlayBackgroundResource(R.color.RealBlackColor_half)
            .setContentBackgroundResource(R.color.transparent)
            .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setContentHeight(ToolUtil.mScreenHeight(this).toInt())
            .create()

        des_top.clickWithTrigger {
            startActivity(Intent(this, BuyActivity::class.java))
            desDialogPlus.dismiss()
        }

        descView.clickWithTrigger {
            desDialogPlus.dismiss()
        }

        desDialogPlus.show()
    }

    private fun showChangePhone(){
        val descView = LayoutInflater.from(this).inflate(R.layout.sms_change_phone, null, false)
        descView.layoutParams =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolUtil.mScreenHeight(this).toInt())
        val smsChangeText = descView.findViewById<EditText>(R.id.sms_change_text)
        val smsChangeBtn = descView.findViewById<TextView>(R.id.sms_change_btn)
        smsChangeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Truncates input to 11 characters. The setText re-runs this watcher with the
                // shortened text.
                if (smsChangeText.text.length >11) {
                    smsChangeText.setText(smsChangeText.text.subSequence(0,11))
                }

                // The confirm button is brightened only at exactly 11 characters, because the
                // block above removes anything longer.
                if (smsChangeText.text.length >= 11) {
                    smsChangeBtn.setTextColor(resources.getColor(R.color.RealWhiteColor))
                } else {
                    smsChangeBtn.setTextColor(resources.getColor(R.color.RealWhiteColor_half))
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        val changeDialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(descView))
            .setOverlayBackgroundResource(R.color.RealBlackColor_half)
            .setContentBackgroundResource(R.color.transparent)
            .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setContentHeight(ToolUtil.mScreenHeight(this).toInt())
            .create()

        descView.clickWithTrigger {
            changeDialog.dismiss()
        }

        smsChangeBtn.clickWithTrigger {
            // Any non-empty text starts the carrier lookup. The save happens only when the lookup
            // names one of the three carriers; otherwise a toast is shown and the dialog stays
            // open.
            if (smsChangeText.text.isNotEmpty()) {
                EHttp{
                    baseUrl = "https://www.baifubao.com/callback?cmd=1059&callback=phone&phone=${smsChangeText.text}"
                    src = ""
                }.go<ResponseBody>(
                    { res ->
                        // the lookup reports the carrier; only mainland carriers are supported
                        if(!res.data.contains("联通")&&!res.data.contains("电信")&&!res.data.contains("移动")){
                            ToolUtil.makeToast(this, "短信提醒暂支持国内部分地区\n中国港澳台、国际陆续接入").show()
                        }else{
                            // On a successful save the dialog closes, the label is refreshed from
                            // the server rather than set locally, and the soft keyboard is hidden.
                            // A failed save shows the server's error message.
                            HttpHelps.get().put("/user/", hashMapOf("msg_phone" to smsChangeText.text.toString())).success {
                                changeDialog.dismiss()
                                this.getUserInfo()
                                val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                            }.error{
                                ToolUtil.makeToast(this, it.message).show()
                            }.setLifecycle(this)
                        }
                    },
                    { _, _ -> },
                    { _, _ -> }
                )

            }
        }

        changeDialog.show()
    }
}
