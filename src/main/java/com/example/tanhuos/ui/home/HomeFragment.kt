/*
 * Builds a three-page home screen. It inflates a header holding three title labels and three page
 * layouts, and gives each page view to its holder together with the hosting MainActivity. An
 * inline adapter over pageListView shows the pages in a ViewPager. Clicking a title selects its
 * page, and each page selection restyles all three titles. Events arriving on the main thread are
 * forwarded to the home holder or switch pages, so they rely on onCreateView having set the
 * lateinit fields first.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.social.socialHoldView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.ToolUtil

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    /**
     * The adapter indexes this list by position, so its size must stay equal to the count the
     * adapter reports.
     */
    private var pageListView: ArrayList<View> = ArrayList()
    private lateinit var root: View
    private lateinit var homeView: View
    private lateinit var calendarView: View
    private lateinit var transView: View
    private lateinit var homeHolder: HomeHoldView
    private lateinit var calendarHolder: calendarHoldView
    private lateinit var transHolder: socialHoldView
    private lateinit var pageView : ViewPager
    private lateinit var homeTitle: TextView
    private lateinit var canlendar_title: TextView
    private lateinit var trans_title: TextView

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_home, container, false)
        homeTitle = root.findViewById(R.id.home_title)
        canlendar_title = root.findViewById(R.id.canlendar_title)
        trans_title = root.findViewById(R.id.trans_title)
        // These pages are inflated without a parent and left unattached. The adapter attaches them
        // only when the pager instantiates that position.
        homeView = inflater.inflate(R.layout.home_page, null, false)
        calendarView = inflater.inflate(R.layout.activity_calendar, null, false)
        transView = inflater.inflate(R.layout.page_mall_view, null, false)
        // List order fixes the page index: 0 home, 1 calendar, 2 trans. The title clicks,
        // onPageSelected and CHANGE_TAN_HOME all depend on it. A recreated view drops the old pages.
        pageListView.clear()
        pageListView.add(homeView)
        pageListView.add(calendarView)
        pageListView.add(transView)
        // The cast to MainActivity throws ClassCastException if the fragment is hosted by any
        // other activity.
        homeHolder = HomeHoldView(homeView, activity as MainActivity)
        calendarHolder = calendarHoldView(calendarView, activity as MainActivity)
        transHolder = socialHoldView(transView, activity as MainActivity)
        pageView = root.findViewById(R.id.home_page)
        pageView.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                // This fixed count must match the three views added to pageListView, or
                // instantiateItem would index past the list.
                return 3;
            }

            override fun isViewFromObject(view: View, any: Any): Boolean {
                // instantiateItem returns the page view itself as its key, so an identity match is
                // enough here.
                return view == any;
            }

            override fun instantiateItem(container: ViewGroup, position: Int): View{
                // The same view object is reused on every call. destroyItem must remove it first,
                // because Android throws when adding a view that still has a parent.
                container.addView(pageListView[position]);
                return pageListView[position];
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any){
                container.removeView(`object` as View);
            }
        }
        // Each title only moves the pager to its index; the restyling happens in onPageSelected.
        homeTitle.clickWithTrigger{
            pageView.currentItem = 0
        }
        canlendar_title.clickWithTrigger{
            pageView.currentItem = 1
        }
        trans_title.clickWithTrigger{
            pageView.currentItem = 2
        }
        pageView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // The selected title turns black at 20sp and the other two grey at 16sp. For example,
            // position 2 falls to the else branch, so trans_title becomes black and large. When
            // the fragment is detached, context is null and the colors are skipped, but the text
            // sizes still change.
            override fun onPageSelected(position: Int) {
                if(position == 0){
                    context?.let { homeTitle.setTextColor(it.getColor(R.color.BlackColor)) }
                    homeTitle.textSize = 20f
                    context?.let { canlendar_title.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    canlendar_title.textSize = 16f
                    context?.let { trans_title.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    trans_title.textSize = 16f
                } else if(position == 1){
                    context?.let { canlendar_title.setTextColor(it.getColor(R.color.BlackColor)) }
                    canlendar_title.textSize = 20f
                    context?.let { homeTitle.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    homeTitle.textSize = 16f
                    context?.let { trans_title.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    trans_title.textSize = 16f
                } else{
                    context?.let { trans_title.setTextColor(it.getColor(R.color.BlackColor)) }
                    trans_title.textSize = 20f
                    context?.let { homeTitle.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    homeTitle.textSize = 16f
                    context?.let { canlendar_title.setTextColor(it.getColor(R.color.GraryHeavyColor)) }
                    canlendar_title.textSize = 16f
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        // activity!! throws if the fragment is not attached; the upgrade check runs on every view
        // creation.
        ToolUtil.checkUpgrade(activity!!)
        return root
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        super.onMessage(event)
        if(event.code == EventCode.HOME_UPDATE_CITY)
            homeHolder.onMessage(event)
        if(event.code == EventCode.UPDATE_HOME_VOICE)
            homeHolder.onMessage(event)
        if(event.code == EventCode.SET_FILTER){

        }
        if(event.code == EventCode.CHANGE_TAN_HOME){
            // Index 1 is the calendar page.
            pageView.currentItem = 1
        }
        if(event.code == EventCode.HOME_TAB_CLICK){
            // The cast throws ClassCastException if this event carries non-String data; only the
            // value "home" scrolls the home page to the top.
            if((event.data as String) == "home"){
                homeHolder.scrollTop()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Returning true marks this fragment for event-bus registration, which onMessage depends on to
     * receive any events.
     */
    override fun isRegisteredEventBus(): Boolean {
        return true
    }

}
