/*
 * Shows one trade listing loaded by the "id" intent extra. onCreate requests the listing, and only
 * when the response arrives does it wire listeners, build the contact dialog, fill the image pager
 * and bind every field. mData holds the response's data object and is read by all later click
 * handlers, so none of them can run before the fetch succeeds. The contact dialog's views are
 * lateinit fields set in initContactDialog, which has to run before setData because setData writes
 * into them. contactType records which contact mode the dialog is in and decides what the copy
 * button puts on the clipboard.
 */
package com.example.tanhuos.ui.deal

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.search.SearchResultActivity
import com.example.tanhuos.ui.social.ScaleCircleNavigator
import com.example.tanhuos.ui.user.UserCenterActivity
import com.example.tanhuos.ui.view.IosBottomListWindow
import com.example.tanhuos.ui.view.PriceCheck
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper

class DealDetailActivity : BaseActivity() {

    /**
     * The response's "data" object. It is lateinit, so reading it before the request succeeds
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mData: JsonObject
    private lateinit var picture_page: ViewPager
    private lateinit var avatarImg: ImageView
    private lateinit var userNameView: TextView

    private lateinit var trans_price_check_icon: ImageView;
    private lateinit var trans_price_check: TextView;
    private lateinit var user_shiming_img: ImageView;
    private lateinit var user_shiming: TextView;
    private lateinit var user_post_address: TextView;

    private lateinit var copy_xy_contact_img: ImageView;
    private lateinit var copy_wechat_contact_img: ImageView;
    private lateinit var contact_container: View;
    private lateinit var contact_notice: TextView;
    private lateinit var wx_word_container: View;
    private lateinit var contact_type_title: TextView;
    private lateinit var contact_value: TextView;
    private lateinit var contact_xy_word: TextView;
    private lateinit var copy_wechat_contact: View;
    private lateinit var copy_xy_contact: View;
    private lateinit var copy_identy_notice: LinearLayout;
    private lateinit var contact_notice_desc: LinearLayout;
    /**
     * 0 copies the seller nickname, 1 copies quick_link, and 2 is set when contact_mode is "wx".
     * While the value is 2, taps on the contact_container selector are ignored.
     */
    private var contactType = 0;
    /**
     * Both popups are built only after the data arrives. Until then they are null and the ?. calls
     * do nothing.
     */
    private var iosBottomListWindow:IosBottomListWindow? = null
    private var dialogPlus: DialogPlus?=null;

    /**
     * Built in onCreate. It is only shown from the trans_price_check click, which is wired once
     * the goods details load.
     */
    private lateinit var priceDialog:PriceCheck;



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deal_detail)
        avatarImg = findViewById(R.id.user_avatar)
        userNameView = findViewById(R.id.user_name)
        picture_page = findViewById(R.id.picture_page)
        trans_price_check = findViewById(R.id.trans_price_check)
        trans_price_check_icon = findViewById(R.id.trans_price_check_icon)
        user_shiming_img = findViewById(R.id.user_shiming_img)
        user_shiming = findViewById(R.id.user_shiming)
        user_post_address = findViewById(R.id.user_post_address)
        priceDialog = PriceCheck(this);

        // Without an "id" extra the apply block is skipped, no request is made, and the screen
        // keeps its layout defaults.
        val dynaminc_id = intent.getStringExtra("id")
        dynaminc_id?.apply {
            HttpHelps.get().getJsonObject(
                "/dynamics/release_trans",
                hashMapOf("dynamic_id" to this)
            ).success {
                // The order matters. initData builds the dialog views before setData fills them,
                // and initEvent already reads "ow" from mData.
                mData = it["data"].asJsonObject
                // 初始化数据和监听器
                initData()
                initPageImage()
                setData(mData)
            }
        }
    }
    /**
     * Registers the screen's listeners first, then inflates the contact dialog. Both rely on mData
     * already being set.
     */
    fun initData(){
        initEvent()
        initContactDialog()
    }
    /**
     * ToolUtil.doDynamicImagePath runs on mData before the adapter reads "imgs", so the pager sees
     * mData as that call leaves it.
     */
    private fun initPageImage() {
        picture_page = findViewById(R.id.picture_page);
        ToolUtil.doDynamicImagePath(mData);
        val page_layout_parmas = picture_page.layoutParams as ConstraintLayout.LayoutParams
        // The element's text is appended as it is. A numeric ratio of 1.5 gives "1:1.5", so when
        // one side is constrained the pager is 1.5 times as tall as it is wide.
        page_layout_parmas.dimensionRatio = "1:" + mData.asJsonObject.get("ratio")
        picture_page.layoutParams = page_layout_parmas;
        picture_page.adapter = object:PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // Each page object is the ImageView itself, so a plain equality check links view
                // and page.
                return view == `object`;
            }
            override fun getCount(): Int {
                // The count is read from mData on each call. An empty "imgs" array gives zero
                // pages.
                return mData.get("imgs").asJsonArray.size()
            }
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // 创建ImageView并设置图像
                val imageView = ImageView(container.context)
                // 设置缩放类型、布局参数等属性
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER;
                imageView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Glide loads the URL at this position of "imgs" into the view asynchronously, so
                // the page appears before its image does.
                Glide.with(container.context).load(mData.get("imgs").asJsonArray.get(position).asString).into(imageView);
                container.addView(imageView)
                return imageView
            }
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // Removes the same ImageView that instantiateItem added and returned for this
                // position.
                container.removeView(`object` as View)
            }
        }
        val page_controller = findViewById<MagicIndicator>(R.id.page_controller);
        val pageController = ScaleCircleNavigator(this);
        // The circle count matches the page count, so the indicator shows one dot per image.
        pageController.setCircleCount(mData.get("imgs").asJsonArray.size());
        page_controller.setNavigator(pageController);
        // Keeps up to two pages on each side attached, so swiping back a step or two does not
        // rebuild and reload them.
        picture_page.setOffscreenPageLimit(2);
        // Makes the indicator follow the pager's scroll and page changes.
        ViewPagerHelper.bind(page_controller, picture_page);
    }
    private fun initEvent() {
        // Menu for the listing's owner. "编辑" opens PublishDealActivity with this listing's
        // dynamic_id.
        iosBottomListWindow = IosBottomListWindow(this)
            .setItem("编辑"){
                val intent: Intent = Intent(this, PublishDealActivity::class.java)
                intent.putExtra("dynamic_id", mData.get("dynamic_id").asString);
                startActivity(intent)
            }
        .setItem("删除")
        {
        }
        .setCancelButton("取消")

        // Avatar and name both open the user center. A missing "user_id" key passes a null extra
        // through ?..
        avatarImg.clickWithTrigger {
            val intent: Intent = Intent(this, UserCenterActivity::class.java)
            intent.putExtra("user_id", mData.get("user_id")?.asString);
            startActivity(intent)
        }
        userNameView.clickWithTrigger {
            val intent: Intent = Intent(this, UserCenterActivity::class.java)
            intent.putExtra("user_id", mData.get("user_id")?.asString);
            startActivity(intent)
        }
        val contact_btn = findViewById<View>(R.id.contact_button)
        // Opens the contact dialog and posts a "want" for this listing. The post's result is not
        // observed here.
        contact_btn.clickWithTrigger {
            dialogPlus?.show();
            HttpHelps.get().postJsonObject("/dynamics/want",hashMapOf("dynamic_id" to mData.get("dynamic_id").asString))
        }
        findViewById<View>(R.id.note_report_btn_own).clickWithTrigger {
            iosBottomListWindow?.show();
        }
        findViewById<View>(R.id.note_report_btn).clickWithTrigger {
        }
        // "ow" must be present as a boolean. When true, the owner menu button replaces the contact
        // button; when false, the layout's own visibility stays.
        if(mData.get("ow").asBoolean)
        {
            val report_btn_own = findViewById<View>(R.id.note_report_btn_own)
            report_btn_own.visibility = View.VISIBLE;
            contact_btn.visibility = View.GONE;
        }

    }
    /**
     * The popup layout is inflated once without a parent, and DialogPlus hosts it. Every field
     * below is taken from this view, not from the activity.
     */
    private fun initContactDialog(){
        val myView = LayoutInflater.from(this).inflate(R.layout.deal_contact_pop, null, false)
        this.dialogPlus = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(myView))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()

        this.copy_wechat_contact_img = myView.findViewById(R.id.copy_wechat_contact_img)
        this.copy_xy_contact_img = myView.findViewById(R.id.copy_xy_contact_img)
        this.contact_notice = myView.findViewById(R.id.contact_notice)
        this.contact_container = myView.findViewById(R.id.contact_container)
        this.copy_xy_contact = myView.findViewById(R.id.copy_xy_contact)
        this.wx_word_container = myView.findViewById(R.id.wx_word_container)
        this.copy_wechat_contact = myView.findViewById(R.id.copy_wechat_contact)
        this.contact_type_title = myView.findViewById(R.id.contact_type_title)
        this.contact_value = myView.findViewById(R.id.contact_value)
        this.contact_xy_word = myView.findViewById(R.id.contact_xy_word)
        copy_identy_notice = myView.findViewById(R.id.copy_identy_notice)
        contact_notice_desc = myView.findViewById(R.id.contact_notice_desc)

        myView.findViewById<View>(R.id.contact_container_btn).clickWithTrigger {
            // In mode 2 ("wx") this option can't be reselected; setData also hides
            // wx_word_container in that mode.
            if (contactType == 2) {
                return@clickWithTrigger
            }
            // The two rows swap backgrounds to mark the choice. The selected one gets
            // xy_contact_bg and the other gets radio_5_border.
            contactType = 0
            this.contact_container.background = getDrawable(R.drawable.xy_contact_bg)
            this.wx_word_container.background = getDrawable(R.drawable.radio_5_border)
        }
        myView.findViewById<View>(R.id.wx_word_container_btn).clickWithTrigger {
            contactType = 1
            this.contact_container.background = getDrawable(R.drawable.radio_5_border)
            this.wx_word_container.background = getDrawable(R.drawable.xy_contact_bg)
        }
        myView.findViewById<View>(R.id.copy_wechat_contact).clickWithTrigger {
            // Copies the nickname, then tries to open the app with this package name.
            // getLaunchIntentForPackage returns null when that app isn't installed, so then only
            // the copy happens.
            val mIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
            ToolUtil.setCopyString(this,mData.get("contact_info").asJsonObject.get("nickname").asString);
            if (mIntent != null) {
                startActivity(mIntent);
            }

        }
        myView.findViewById<View>(R.id.copy_xy_contact).clickWithTrigger {
            // Mode 0 copies the nickname and any other mode copies quick_link. Then it opens the
            // app with the package name below, if it is installed.
            if(this.contactType == 0) {
                ToolUtil.setCopyString(this,mData.get("contact_info").asJsonObject.get("nickname").asString);
            } else {
                ToolUtil.setCopyString(this,mData.get("contact_info").asJsonObject.get("quick_link").asString);
            }
            val mIntent = packageManager.getLaunchIntentForPackage("com.taobao.idlefish");
            if (mIntent != null) {
                startActivity(mIntent);
            }
        }
    }
    /**
     * Fills the contact dialog from contact_info, then the header, price, sizes, brand and
     * counters, and finally fetches the linked goods if any. The later parts read mData instead of
     * data; from onCreate both are the same object.
     */
    @SuppressLint("SetTextI18n")
    public fun setData(data: JsonObject) {
        if (data.has("contact_info")) {
            // "wx" mode shows only the WeChat copy button and locks contactType to 2.
            if(data.get("contact_info").asJsonObject.get("contact_mode").asString == "wx") {
                this.contact_container.background = getDrawable(R.drawable.contact_wx_bg)
                this.copy_xy_contact.visibility = View.GONE
                this.wx_word_container.visibility = View.GONE
                this.copy_wechat_contact.visibility = View.VISIBLE
                this.contactType = 2
                // A missing, JSON-null or false "is_identity" all count as unverified. The dialog
                // then shows a red warning, a red copy button and the identity notice instead of
                // the usual description.
                if(data.get("is_identity") == null || data.get("is_identity").isJsonNull || !data.get("is_identity").asBoolean) {
                    this.contact_notice.text = "警惕先款交易，恐财货两空 l 优先平台交易，安全有保障";
                    this.contact_notice.textSize = 12F;
                    this.contact_notice.setTextColor(resources.getColor(R.color.RedColor))
                    this.copy_wechat_contact.setBackgroundResource(R.drawable.shape_red_22dp)
                    this.copy_identy_notice.visibility = View.VISIBLE;
                    this.contact_notice_desc.visibility = View.GONE;
                    this.copy_wechat_contact_img.visibility = View.GONE;
                }
            } else {
                // Any other contact_mode shows both selector rows and the copy button, resets the
                // selection to option 0 and titles the value as the seller's nickname.
                this.contact_container.background = getDrawable(R.drawable.xy_contact_bg)
                this.wx_word_container.background = getDrawable(R.drawable.radio_5_border)
                this.copy_xy_contact.visibility = View.VISIBLE
                this.wx_word_container.visibility = View.VISIBLE
                this.copy_wechat_contact.visibility = View.GONE
                this.contact_type_title.text = "卖家闲鱼昵称";
                this.contactType = 0
                if(data.get("is_identity") == null || data.get("is_identity").isJsonNull || !data.get("is_identity").asBoolean) {
                    this.contact_notice.text = "警惕先款交易，恐财货两空 l 优先平台交易，安全有保障";
                    this.contact_notice.textSize = 12F;
                    this.contact_notice.setTextColor(resources.getColor(R.color.RedColor))
                    this.copy_xy_contact.setBackgroundResource(R.drawable.shape_red_22dp)
                    this.copy_identy_notice.visibility = View.VISIBLE;
                    this.contact_notice_desc.visibility = View.GONE;
                    this.copy_xy_contact_img.visibility = View.GONE;
                }

            }
            // The nickname shown here is the same value both copy buttons use in mode 0.
            this.contact_value.text = data.get("contact_info").asJsonObject.get("nickname").asString;
            // quick_link is optional. When it is absent or JSON null, contact_xy_word keeps its
            // current text.
            if(data.get("contact_info").asJsonObject.has("quick_link") && !data.get("contact_info").asJsonObject.get("quick_link").isJsonNull)  {
                this.contact_xy_word.text = data.get("contact_info").asJsonObject.get("quick_link").asString;
            }
        }
        // An empty head_image string falls back to the bundled default avatar.
        if(data.get("head_image").asString.length > 0) {
            Glide.with(this).load(data.get("head_image").asString).into(avatarImg)
        } else {
            avatarImg.setImageResource(R.mipmap.me_user_nor);
        }
        userNameView.text = data.get("user_name").asString

        // The same three cases as in the dialog decide between the verified and unverified badge,
        // icon and color.
        if(data.get("is_identity") == null || data.get("is_identity").isJsonNull || !data.get("is_identity").asBoolean) {
            user_shiming_img.setImageResource(R.mipmap.shiming_not);
            user_shiming.text = "未实名认证";
            user_shiming.setTextColor(resources.getColor(R.color.GraryHeavyColor))
        } else {
            user_shiming_img.setImageResource(R.mipmap.shiming);
            user_shiming.text = "已实名认证";
            user_shiming.setTextColor(resources.getColor(R.color.BlueColor))
        }
        // When area_name is the placeholder "未知", the address line keeps its layout text.
        if(data.get("area_name").asString != "未知") {
            user_post_address.text = "发布于 " + data.get("area_name").asString
        }
        (findViewById<TextView>(R.id.price_text_view)).text = data.get("price").asString;
        // free_shipping chooses between the two shipping labels.
        if(data.get("free_shipping").asBoolean) {
            (findViewById<TextView>(R.id.pay_free_type)).text = "包邮";
        } else {
            (findViewById<TextView>(R.id.pay_free_type)).text = "到付";
        }
        (findViewById<TextView>(R.id.note_content)).text = data.get("text").asString;
        // Collects each entry's "size". For example, [{"size":"38"},{"size":"39"}] shows "38、39",
        // and an empty list shows an empty string.
        val size_group = arrayListOf<String>()
        for(item in data.get("size_list").asJsonArray) {
            size_group.add(item.asJsonObject.get("size").asString)
        } 
        (findViewById<TextView>(R.id.size_group)).text = size_group.joinToString("、")

        (findViewById<TextView>(R.id.brand_name)).text = mData.get("base_brand_name").asString;
        Glide.with(this).load(mData.get("base_brand_img_url").asString).into(findViewById<ImageView>(R.id.brand_icon));
        // Zero counters are left out. want_num 3 and view_num 0 give "3人想要"; both zero give an
        // empty line.
        val limit_group = arrayListOf<String>();
        if(mData.get("want_num").asInt > 0) {
            limit_group.add(mData.get("want_num").asString + "人想要");
        }
        if(mData.get("view_num").asInt > 0) {
            limit_group.add(mData.get("view_num").asString + "次浏览")
        }
        (findViewById<TextView>(R.id.want_view)).text = limit_group.joinToString("·")

        // The goods card is requested only when goods_code exists, is not JSON null and is not
        // empty.
        if(mData.has("goods_code") && !mData.get("goods_code").isJsonNull && mData.get("goods_code").asString.length > 0) {
            HttpHelps.get().getJsonObject("/calendar/goods_details",hashMapOf("goods_code" to mData.get("goods_code").asString))
                .success {
                    (findViewById<TextView>(R.id.goods_name)).text = it["data"].asJsonObject.get("goods_name").asString;
                    // Shows the first entry of img_urls. The goods group and the price-check
                    // button become visible only after this request succeeds.
                    Glide.with(this).load(it["data"].asJsonObject.get("img_urls").asJsonArray.get(0).asString).into(findViewById<ImageView>(R.id.goods_image));
                    findViewById<Group>(R.id.goods_group).visibility = View.VISIBLE;

                    trans_price_check.visibility = View.VISIBLE;
                    trans_price_check_icon.visibility = View.VISIBLE;
                    trans_price_check.clickWithTrigger {

                        // The dialog gets the image, name and code from the "related" object, with
                        // a fixed price of 0.00 and the currency "CNY".
                        priceDialog.showPriceDialog(
                            mData.get("related").asJsonObject.get("img_urls").asString,
                            mData.get("related").asJsonObject.get("name").asString,
                            mData.get("goods_code").asString,
                            0.00,
                            "CNY"
                        );
                    }
                }
            // This is wired right away, not inside the success callback, so it works even if the
            // details request fails.
            findViewById<View>(R.id.goods_skip_btn).clickWithTrigger {
                val intent:Intent = Intent(this, GoodsDetailActivity::class.java)
                intent.putExtra("goods_code",mData.get("goods_code").asString);
                this.startActivity(intent);
            }
        }

        // Opens a search for the brand name. This is registered for every listing, whether or not
        // it has goods_code.
        findViewById<View>(R.id.brand_skip_btn).clickWithTrigger {
            val intent:Intent = Intent(this, SearchResultActivity::class.java)
            intent.putExtra("keyword",mData.get("base_brand_name").asString);
            this.startActivity(intent);
        }

    }
    object REQUEST {
        const val USER_CENTER_REQUEST = 101;
        const val SEARCH_RESULT_REQUEST = 102;
        const val HOME_DYMINAC_REQUEST = 103;
    }
}
