/*
 * Tests the two product detail screens, TaoBaoJDInfoActivity and TaoBaoOtherInfoActivity, on a
 * fixed 411×891 dp xhdpi configuration so tag margins are predictable. start() launches an
 * activity with string extras, and jd() supplies the extras TaoBaoJDInfoActivity receives, with
 * the variant array as JSON text. Tags are the children of taobao_info_view after the first;
 * selected() keeps those whose text color is RealWhiteColor, and margins() reads their
 * RelativeLayout margins. next() pops the next started activity and returns its class name and
 * "type" extra along with its extras, which the tests parse as JSON so key order does not matter.
 */
package com.example.tanhuos.ui.taobao

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import com.example.tanhuos.Backend
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil
import com.example.tanhuos.waitUntil
import com.google.gson.JsonParser
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TaoBaoInfoTest {
    /**
     * An image path under Backend.server.url, passed in as the product image and expected back
     * unchanged in the built payloads.
     */
    private val img get() = Backend.server.url + "/img/g.png"

    @Before fun setUp() = Backend.reset()

    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()
    private fun jd(array: String, vararg more: Pair<String, String>) =
        start(TaoBaoJDInfoActivity::class.java, "image" to img, "title" to "AJ1", "price" to "1299", "array" to array, "skuid" to "77", *more)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility
    /**
     * Spaces each tap 700 ms of looper time after the previous work.
     */
    private fun tap(v: View) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); v.performClick() }
    private fun Activity.tap(id: Int) = tap(findViewById<View>(id))
    /**
     * Skips child 0; every later child must be a TextView, or the cast throws.
     */
    private fun Activity.tags() = findViewById<RelativeLayout>(R.id.taobao_info_view).let { f -> (1 until f.childCount).map { f.getChildAt(it) as TextView } }
    private fun Activity.selected() = tags().filter { it.currentTextColor == getColor(R.color.RealWhiteColor) }.map { it.text.toString() }
    private fun Activity.margins() = tags().map { (it.layoutParams as RelativeLayout.LayoutParams).let { p -> p.leftMargin to p.topMargin } }
    private fun Activity.dp(v: Int) = ToolUtil.dip2px(this, v.toDouble())
    private fun Activity.next() = shadowOf(this).nextStartedActivity.let { listOf(it.component!!.className, it.getStringExtra("type")) to it.extras!! }
    private fun json(s: String?) = JsonParser.parseString(s)

    @Test fun jdInfoSelectsAVariantCountsAndBuildsTheBp() {
        // The first variant must start selected, its parts joined as 黑色M; tapping the second must
        // select only 白色L.
        val a = jd("""[{"1":"黑色","2":"M","3":"","skuId":"11"},{"1":"白色","2":"L","3":"","skuId":"12"}]""", "goods_code" to "G1001")
        assertEquals(listOf("AJ1", "¥1299"), listOf(a.text(R.id.taobao_info_goods_name), a.text(R.id.taobao_info_price)))
        assertEquals(View.GONE, a.visible(R.id.taobao_loading_layout))
        assertEquals(listOf("黑色M"), a.selected())
        tap(a.tags()[1])
        assertEquals(listOf("白色L"), a.selected())
        // Minus at 1 must stay at 1; plus then gives 2, which the payload carries as sum "2"
        // together with the selected skuId 12.
        a.tap(R.id.taobao_info_delete)
        assertEquals("1", a.text(R.id.taobao_info_sum))
        a.tap(R.id.taobao_info_add)
        a.tap(R.id.taobao_info_price_check)
        // Waits until the price check list has filled before next is pressed.
        waitUntil { (a.findViewById<LinearLayout>(R.id.price_check_list)?.childCount ?: 0) > 0 }
        a.tap(R.id.taobao_info_next)
        val (target, extras) = a.next()
        assertEquals(listOf(TaoBaoJDBPActivity::class.java.name, "3"), target)
        assertEquals(json("""{"name":"AJ1","desc":"","sum":"2","price":"1299","skuid":"12","img":"$img"}"""), json(extras.getString("dic")))
        // With no variants, price check must be invisible and the payload must fall back to the
        // skuid extra, 77.
        val b = jd("[]")
        assertEquals(View.INVISIBLE, b.visible(R.id.taobao_info_price_check))
        b.tap(R.id.taobao_info_next)
        assertEquals("77", json(b.next().second.getString("dic")).asJsonObject["skuid"].asString)
    }

    @Test fun flowLayoutWrapsFullRowsAndLongTags() {
        val item = """{"1":"黑色","2":"M","3":"","skuId":"1"}"""
        val a = jd("[$item,$item,$item,$item,{\"1\":\"${"长".repeat(20)}\",\"2\":\"\",\"3\":\"\",\"skuId\":\"2\"}]")
        // The horizontal step the layout must use for each short tag: 3 × 42 px plus 56 dp.
        val step = 3 * 42 + a.dp(56)
        // Three tags fill the first row; the fourth wraps to left 0, and the 20-character tag
        // takes a row of its own; rows are 50 dp apart, starting at 50 dp.
        assertEquals(listOf(0 to 1, step to 1, 2 * step to 1, 0 to 2, 0 to 3).map { it.first to it.second * a.dp(50) }, a.margins())
    }

    @Test fun otherInfoShowsTheProductAndBuildsTheSkip() {
        val info = """{"product_name":"Dunk","price":"799","product_img_url":"$img","goods_code":"G1003","link_urls":["https://a.cn/1"]}"""
        val a = start(TaoBaoOtherInfoActivity::class.java, "info" to info)
        assertEquals(listOf("Dunk", "¥799"), listOf(a.text(R.id.taobao_info_goods_name), a.text(R.id.taobao_info_price)))
        // The only tag must be the product name, at left 0 and 100 dp down.
        assertEquals(listOf("Dunk" to (0 to a.dp(100))), a.tags().map { it.text.toString() }.zip(a.margins()))
        assertEquals(View.VISIBLE, a.visible(R.id.taobao_info_price_check))
        a.tap(R.id.taobao_info_next)
        val (target, extras) = a.next()
        assertEquals(listOf(TaoBaoSkipActivity::class.java.name, "4"), target)
        // link_urls must be a JSON string that holds the array, not a nested array.
        assertEquals(json("""[{"name":"Dunk","desc":"","sum":"1","price":"799","img":"$img","link_urls":"[\"https://a.cn/1\"]"}]"""),
            json(extras.getString("resultArray")))
        // With goods_code set to null, the price check button must be invisible.
        val b = start(TaoBaoOtherInfoActivity::class.java, "info" to info.replace("\"G1003\"", "null"))
        assertEquals(View.INVISIBLE, b.visible(R.id.taobao_info_price_check))
    }
}
