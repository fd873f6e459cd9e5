/*
 * Drives DealDetailActivity for the stub deals "1" and "2", with the backend reseeded before each
 * test. launch passes the id extra and settles. tap lets the previous tap's debounce window lapse
 * before clicking, then settles. started consumes the next started intent, and clip reads the
 * clipboard's first item. install registers a launcher activity for a package so the app finds it
 * installed. Together they cover the shown fields, the price check, the contact flow, the owner
 * menu and the empty state.
 */
package com.example.tanhuos.ui.deal

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.settle
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.search.SearchResultActivity
import com.example.tanhuos.ui.social.ScaleCircleNavigator
import com.example.tanhuos.ui.user.UserCenterActivity
import com.example.tanhuos.waitUntil
import net.lucode.hackware.magicindicator.MagicIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DealDetailActivityTest {
    @Before fun start() { Backend.reset() }

    /**
     * A null id is stored as a null extra, which gives the empty state in the last test.
     */
    private fun launch(id: String?): DealDetailActivity {
        val intent = Intent(Intent.ACTION_VIEW).putExtra("id", id)
        return Robolectric.buildActivity(DealDetailActivity::class.java, intent).setup().get().also { settle() }
    }

    /**
     * T is inferred from the call site, as in v<TextView>.
     */
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    // A view anywhere in the window (dialogs included) with exactly this text
    private fun Activity.find(text: String): View? = all(window.decorView).firstOrNull { it is TextView && it.text.toString() == text }
    /**
     * Pre-order list of a view and all its descendants; find therefore also returns hidden views,
     * so tests still check isShown.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    // taps a view after the debounce window of the last tap
    private fun tap(v: View) {
        // idleFor moves Robolectric's looper clock, so the 700 ms cost no wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        v.performClick()
        settle()
    }

    /**
     * The declared Intent type makes a missing start fail with a NullPointerException.
     */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity
    private fun Activity.clip() = (getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Adds a component "<pkg>.Main" with a MAIN/LAUNCHER filter, so launcher lookups for that
     * package resolve.
     */
    private fun install(pkg: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun detailShowsDealGoodsAndPriceCheck() {
        val a = launch("1")
        waitUntil { a.v<View>(R.id.goods_name).isShown }
        // The stub deal "1" has two pictures.
        assertEquals(2, a.v<ViewPager>(R.id.picture_page).adapter!!.count)
        assertTrue(a.v<MagicIndicator>(R.id.page_controller).getChildAt(0) is ScaleCircleNavigator)
        // Expected texts pair by position with the ids in the next list.
        assertEquals(listOf("鞋圈老王", "未实名认证", "发布于 上海", "1350", "包邮", "42、42.5", "Air Jordan", "3人想要·12次浏览", "Air Jordan 1 High OG 芝加哥"),
            listOf(R.id.user_name, R.id.user_shiming, R.id.user_post_address, R.id.price_text_view, R.id.pay_free_type,
                R.id.size_group, R.id.brand_name, R.id.want_view, R.id.goods_name).map { a.text(it) })
        assertEquals(a.getColor(R.color.GraryHeavyColor), a.v<TextView>(R.id.user_shiming).currentTextColor)
        assertTrue(a.v<View>(R.id.trans_price_check).isShown)

        tap(a.v(R.id.trans_price_check))
        // The price check appears after a request, so the test waits for its "1399" entry.
        waitUntil { a.find("1399") != null }
        assertEquals("Air Jordan 1 High OG 芝加哥", a.text(R.id.price_check_name))
        assertTrue(a.find("价格（CNY）")!!.isShown && a.find("1420")!!.isShown)

        tap(a.v(R.id.goods_skip_btn))
        // started is consumed in order: the goods tap first, then the brand tap.
        assertEquals("G1001", a.started().also { assertEquals(GoodsDetailActivity::class.java.name, it.component!!.className) }.getStringExtra("goods_code"))
        tap(a.v(R.id.brand_skip_btn))
        assertEquals("Air Jordan", a.started().also { assertEquals(SearchResultActivity::class.java.name, it.component!!.className) }.getStringExtra("keyword"))
    }

    @Test fun contactInWxModeCountsWantAndCopiesNickname() {
        install("com.tencent.mm")
        val a = launch("1")
        tap(a.v(R.id.contact_button))
        // The stub's want_num for deal "1" goes from 3 (shown as "3人想要") to 4 after the contact
        // tap.
        waitUntil { Backend.server.state["deals"].asJsonObject["1"].asJsonObject["want_num"].asInt == 4 }
        val copyWx = a.v<View>(R.id.copy_wechat_contact)
        assertTrue(copyWx.isShown)
        // With com.tencent.mm installed, only the copy_wechat_contact button is shown.
        assertFalse(a.v<View>(R.id.copy_xy_contact).isShown)
        // unverified seller: red warning text and button
        assertTrue(a.find("警惕先款交易，恐财货两空 l 优先平台交易，安全有保障")!!.isShown)
        assertTrue(a.find("该卖家未实名认证，请谨慎交易")!!.isShown)

        tap(copyWx)
        assertEquals("sneaker_wx88", a.clip())
        // Copying also launches the installed package.
        assertEquals("com.tencent.mm", a.started().component!!.packageName)
    }

    @Test fun ownerMenuEditsDeletesAndCancels() {
        val a = launch("2")
        // Deal "2" is the viewer's own, so contact is gone and the owner menu is shown.
        assertEquals(View.GONE, a.v<View>(R.id.contact_button).visibility)
        val menu = a.v<View>(R.id.note_report_btn_own)
        assertTrue(menu.isShown)
        // Each round reopens the menu, picks one item and lets a second pass, after which the item
        // view is detached from the window.
        for (item in listOf("编辑", "删除", "取消")) {
            tap(menu)
            val view = a.find(item)!!
            assertTrue(view.isShown)
            tap(view)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(view.isAttachedToWindow)
        }
        // Only the edit item started an activity; the null next proves delete and cancel started
        // none.
        val edit = a.started()
        assertEquals(PublishDealActivity::class.java.name, edit.component!!.className)
        assertEquals("2", edit.getStringExtra("dynamic_id"))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun sellerAvatarAndNameOpenUserCenter() {
        val a = launch("1")
        for (id in listOf(R.id.user_avatar, R.id.user_name)) {
            tap(a.v(id))
            val intent = a.started()
            assertEquals(UserCenterActivity::class.java.name, intent.component!!.className)
            // Avatar and name open the same seller page with the same user_id.
            assertEquals("20001", intent.getStringExtra("user_id"))
        }
    }

    @Test fun verifiedSellerAndCountsLeftOut() {
        val a = launch("2")
        assertEquals("已实名认证", a.text(R.id.user_shiming))
        assertEquals(a.getColor(R.color.BlueColor), a.v<TextView>(R.id.user_shiming).currentTextColor)
        // Deal "2" shows only a view count, with no want count.
        assertEquals("5次浏览", a.text(R.id.want_view))
        assertEquals("", a.text(R.id.user_post_address))
        assertEquals("到付", a.text(R.id.pay_free_type))
        assertFalse(a.v<View>(R.id.goods_name).isShown || a.v<View>(R.id.trans_price_check).isShown)
        // no id: nothing is requested, the layout stays empty
        val empty = launch(null)
        assertEquals("", empty.text(R.id.user_name))
        assertNull(empty.v<ViewPager>(R.id.picture_page).adapter)
    }

    @Test fun otherModeSwitchesBetweenNicknameAndQuickLink() {
        install("com.taobao.idlefish")
        // The stub deal is changed before launch, so the activity reads "ow" as false.
        Backend.server.state["deals"].asJsonObject["2"].asJsonObject.addProperty("ow", false)
        val a = launch("2")
        tap(a.v(R.id.contact_button))
        val copyXy = a.v<View>(R.id.copy_xy_contact)
        assertTrue(copyXy.isShown)
        assertFalse(a.v<View>(R.id.copy_wechat_contact).isShown)
        assertFalse(a.find("该卖家未实名认证，请谨慎交易")!!.isShown)
        assertTrue(a.find("卖家闲鱼昵称")!!.isShown && a.find("探货闲鱼号")!!.isShown)

        tap(copyXy)
        assertEquals("探货闲鱼号", a.clip())
        assertEquals("com.taobao.idlefish", a.started().component!!.packageName)
        // The two container buttons switch what copy_xy_contact copies: the quick link after
        // wx_word_container_btn, the nickname after contact_container_btn.
        tap(a.v(R.id.wx_word_container_btn))
        tap(copyXy)
        assertEquals("https://m.tb.cn/h.xianyu2", a.clip())
        tap(a.v(R.id.contact_container_btn))
        tap(copyXy)
        assertEquals("探货闲鱼号", a.clip())
    }
}
