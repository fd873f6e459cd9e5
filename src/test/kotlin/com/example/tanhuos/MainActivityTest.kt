/*
 * Tests MainActivity's tabs, banner, tools and channel drawer against the stub backend. The
 * backend state is reseeded before each test. launch sets the activity up and settles the looper.
 * Recorder is registered on the default EventBus only after launch, so startup events are not
 * recorded. After each test the recorder is unregistered and the activity is paused, stopped and
 * destroyed.
 */
package com.example.tanhuos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.youth.banner.Banner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Keeps every EventMessage it receives; data returns the payload of the newest one with that
     * code, or null.
     */
    class Recorder {
        val events = ArrayList<EventMessage>()
        @Subscribe fun on(event: EventMessage) { events.add(event) }
        fun data(code: Int) = events.lastOrNull { it.code == code }?.data
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own controller and recorder.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val recorder = Recorder()

    /**
     * Backend.reset reseeds the stub and points server_url at it again.
     */
    @Before fun start() { Backend.reset() }

    @After fun stop() {
        EventBus.getDefault().unregister(recorder)
        controller.pause().stop().destroy()
    }

    private fun launch(): MainActivity = controller.setup().get().also { settle() }

    /**
     * Unlike Launch's version, blank texts and clipped views are kept, so comparisons see every
     * shown TextView.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Tabs are checked by which BaseFragment is not hidden, listed as classes in fragment-manager
     * order.
     */
    private fun shown(a: MainActivity) =
        a.supportFragmentManager.fragments.filter { it is BaseFragment && !it.isHidden }.map { it.javaClass }

    @Test fun homeTabShowsStubBannerAndTools() {
        val a = launch()
        val banner = a.findViewById<Banner<*, *>>(R.id.home_banner)
        // The banner fills from a background request, so the test polls until its adapter holds
        // the stub's 2 items.
        waitUntil { banner.isShown && banner.adapter.realCount == 2 }
        waitUntil { texts(a.findViewById(R.id.home_tools)).containsAll(listOf("短信提醒", "分类", "监控")) }
        assertEquals(listOf(HomeFragment::class.java), shown(a))
    }

    @Test fun tabsSwitchFragments() {
        val a = launch()
        a.findViewById<View>(R.id.main_tab_radar).performClick()
        settle()
        assertEquals(listOf(RadarFragment::class.java), shown(a))
        assertTrue(a.findViewById<View>(R.id.radar_list).isShown)
        a.findViewById<View>(R.id.main_tab_user).performClick()
        settle()
        // The user tab's fragment is the class named UserHomeActivity, which the filter shows to
        // be a BaseFragment.
        assertEquals(listOf(UserHomeActivity::class.java), shown(a))
        assertTrue(a.findViewById<View>(R.id.user_home_name).isShown)
    }

    @Test fun tappingCurrentTabPostsHomeTabClick() {
        val a = launch()
        EventBus.getDefault().register(recorder)
        a.findViewById<View>(R.id.main_tab_home).performClick()
        // Checked with no settle: the subscriber uses EventBus's default posting thread mode, so
        // delivery happens inside performClick.
        assertEquals("home", recorder.data(EventCode.HOME_TAB_CLICK))
        assertEquals(listOf(HomeFragment::class.java), shown(a))
    }

    @Test fun drawerAnswersChannelListChange() {
        launch()
        EventBus.getDefault().register(recorder)
        EventBus.getDefault().post(EventMessage(EventCode.CHANNEL_LIST_CHANGE))
        // The drawer answers on another path, so the test waits; the payload is one single-id list
        // per channel.
        waitUntil { recorder.data(EventCode.CHANGE_RADAR_CHANNEL) != null }
        assertEquals(listOf(listOf("1"), listOf("2")), recorder.data(EventCode.CHANGE_RADAR_CHANNEL))
    }

    @Test fun drawerChannelTapPostsIdAndName() {
        val a = launch()
        val list = a.findViewById<ViewGroup>(R.id.main_drawer_list)
        // false opens the drawer without animation.
        a.mDrawer!!.openDrawer(GravityCompat.END, false)
        settle()
        assertEquals(listOf("全部频道", "贵州茅台自营店", "Nike SNKRS"), texts(list))
        EventBus.getDefault().register(recorder)
        // Child 2 is the second channel after the "all" entry; its payload is [id, name].
        list.getChildAt(2).performClick()
        assertEquals(listOf(listOf("2", "Nike SNKRS")), recorder.data(EventCode.CHANGE_RADAR_CHANNEL))
        // Robolectric draws no frames: run the drawer's slide to its end by hand
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // computeScroll moves the drawer to the end of its slide so isDrawerOpen reflects the tap.
        a.mDrawer!!.computeScroll()
        settle()
        assertFalse(a.mDrawer!!.isDrawerOpen(GravityCompat.END))
    }
}
