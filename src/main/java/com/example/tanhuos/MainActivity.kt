/*
 * The main screen: three tab labels switch between three fragments kept in one container, and a
 * side drawer lists radar channels. All fragments are added once in onCreate and later only hidden
 * or shown, so each keeps its views and state, and current holds the shown index. When an EventBus
 * message says the channel list changed, the drawer is rebuilt from /radar/channels and the full
 * channel set is posted back on the bus.
 */
package com.example.tanhuos

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    var mDrawer: DrawerLayout? = null
    private lateinit var main_drawer_list: LinearLayout
    private lateinit var tabs: List<TextView>
    /**
     * Indexes match tabs and fragments; the name of a re-tapped tab is posted with HOME_TAB_CLICK.
     */
    private val tabNames = listOf("home", "radar", "user")
    private val fragments = listOf<Fragment>(HomeFragment(), RadarFragment(), UserHomeActivity())
    private var current = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mDrawer = findViewById(R.id.main_drawer)
        main_drawer_list = findViewById(R.id.main_drawer_list)
        tabs = listOf(findViewById(R.id.main_tab_home), findViewById(R.id.main_tab_radar), findViewById(R.id.main_tab_user))
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            transaction.add(R.id.main_container, fragment)
            // Only index current, 0 at start, stays visible; the others are added hidden so they
            // exist before their first selection.
            if (i != current) transaction.hide(fragment)
        }
        transaction.commit()
        tabs.forEachIndexed { i, tab ->
            tab.clickWithTrigger { selectTab(i) }
        }
        setTabColor()
    }

    private fun selectTab(index: Int) {
        // Tapping the tab already shown switches nothing and instead tells listeners about the
        // repeat tap.
        if (index == current) {
            EventBusUtils.post(EventCode.HOME_TAB_CLICK, tabNames[index])
            return
        }
        supportFragmentManager.beginTransaction().hide(fragments[current]).show(fragments[index]).commit()
        current = index
        setTabColor()
    }

    private fun setTabColor() {
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(getColor(if (i == current) R.color.BlackColor else R.color.GraryHeavyColor))
        }
    }

    // The drawer: "全部频道" and the followed channels; the radar tab shows what is picked here.
    private fun getChannels() {
        HttpHelps.get().getJsonObject("/radar/channels").success {
            val channels = it.get("data").asJsonArray
            val all = ArrayList<ArrayList<String>>()
            // Each channel becomes its own one-element list: ids 5 and 9 give [[5], [9]], the set
            // used by the all-channels item.
            channels.forEach { channel -> all.add(arrayListOf(channel.asJsonObject.get("id").asString)) }
            // Cleared first so a repeated refresh does not stack duplicate items.
            main_drawer_list.removeAllViews()
            addDrawerItem("全部频道", all)
            channels.forEach { channel ->
                val item = channel.asJsonObject
                val name = item.get("name").asString
                // A single channel's item carries [[id, name]], one pair, unlike the id-only lists
                // of the all item.
                addDrawerItem(name, arrayListOf(arrayListOf(item.get("id").asString, name)))
            }
            // After each rebuild the radar is reset to all channels.
            EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, all)
        }.setLifecycle(this)
    }

    private fun addDrawerItem(name: String, radarIds: ArrayList<ArrayList<String>>) {
        // Inflated against the list for its layout params but not attached; addView below attaches
        // it.
        val item = LayoutInflater.from(this).inflate(R.layout.main_drawer_item, main_drawer_list, false) as TextView
        item.text = name
        item.clickWithTrigger {
            EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL, radarIds)
            mDrawer?.closeDrawer(Gravity.END)
        }
        main_drawer_list.addView(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        // Only a channel-list change triggers a refresh; other codes are ignored.
        if (event.code == EventCode.CHANNEL_LIST_CHANGE) {
            getChannels()
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }
}
