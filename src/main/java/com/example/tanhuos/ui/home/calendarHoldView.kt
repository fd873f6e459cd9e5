/*
 * Drives a calendar screen with a horizontal strip of thirteen months and a one-page pager that
 * lists calendar entries for the highlighted month. initMonthViews builds year-month pairs, from
 * six months before to six after the current one, and binds them to the strip's existing child
 * views. selectMonth recolours and centres a month and records it in preSelectMonth. initPageView
 * then installs a fresh adapter whose single page is built for whatever preSelectMonth holds, so a
 * selection must be recorded before the adapter is rebuilt. Each month's page is cached in
 * showPageView, and its data is fetched through Api only when that page is first created.
 */
package com.example.tanhuos.ui.home

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.ui.calendar.CalendarAdapter
import com.example.tanhuos.ui.calendar.CalendarListView
import com.example.tanhuos.ui.calendar.ScrollerScrollView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import java.util.Calendar

class calendarHoldView(val mView: View, val context: AppCompatActivity) {
    /**
     * Views of one strip entry: textValue shows the month number and textMonth is the sibling
     * label; both are recoloured on selection.
     */
    inner class MonthsViews {
        lateinit var layout: LinearLayout
        lateinit var textMonth: TextView
        lateinit var textValue: TextView
    }

    /**
     * Holds one inflated pager page: the expandable list plus the empty and loading views that
     * getListData switches between.
     */
    inner class PageViewHold(val mView: View) {
        val view: View
        val lisView: CalendarListView
        val noView: View
        val loadingView: View

        init {
            view = mView
            lisView = mView.findViewById(R.id.calendar_page_item)
            noView = mView.findViewById(R.id.calendar_no_data)
            loadingView = mView.findViewById(R.id.calendar_loading)
        }
    }

    private val allMonths: ArrayList<MonthsViews>
    private lateinit var monthsScrollView: ScrollerScrollView
    private lateinit var monthsListView: LinearLayout
    /**
     * Year-month pairs with the current month at index 6; the same index is used for allMonths,
     * the strip's child order and the showPageView keys.
     */
    private var months: MutableList<List<Int>>
    /**
     * Index of the highlighted month, starting at the current month (6); instantiateItem reads it
     * to decide which month the page shows.
     */
    private var preSelectMonth: Int
    private val root: View
    private var brandIds: ArrayList<String>
    private var isHot: Boolean
    private val mScroller: Scroller
    private lateinit var pageView: NoScrollViewPager
    /**
     * Pages cached by month index, so returning to a month re-adds its old view without fetching
     * again.
     */
    private var showPageView: HashMap<Int, PageViewHold>

    init {
        allMonths = arrayListOf()
        months = ArrayList()
        preSelectMonth = 6
        brandIds = arrayListOf()
        isHot = false
        showPageView = HashMap()
        root = mView
        mScroller = Scroller(context)
        initMonthViews()
        // selectMonth reads the entry's left and width, which stay zero until layout; the delay
        // lets the first layout pass set them.
        Handler().postDelayed({ selectMonth(6) }, 500)
        // Runs before the delayed selection, but preSelectMonth is already 6, so the first page
        // loads the current month.
        initPageView()
    }

    private fun initMonthViews() {
        // For March (3), 3 - 6 < 1, so startMonth is 9 and the range 9..21 wraps to 9..12, 1..9:
        // thirteen months with March at index 6. For August it starts at 2 and runs 2..12, 1, 2.
        val monthsList = ArrayList<Int>()
        //获取当前月份
        val nowMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        //获取当前月份前6个月
        val startMonth = if (nowMonth - 6 < 1) nowMonth + 6 else nowMonth - 6
        //获取当前月份后6个月
        for (i in startMonth..startMonth + 12) {
            if (i > 12) monthsList.add(i - 12) else monthsList.add(i)
        }
        for (k in 0..monthsList.size - 1) {
            // The year is inferred from position: months before index 6 that are larger than now
            // belong to last year, and months after index 6 that are smaller belong to next year.
            // In March, indexes 0-3 (9-12) get last year; in August, indexes 11-12 (1, 2) get next
            // year.
            if ((k < 6 && monthsList[k] > nowMonth)) {
                months.add(listOf(Calendar.getInstance().get(Calendar.YEAR) - 1, monthsList[k]))
            } else if (k > 6 && monthsList[k] < nowMonth) {
                months.add(listOf(Calendar.getInstance().get(Calendar.YEAR) + 1, monthsList[k]))
            } else {
                months.add(listOf(Calendar.getInstance().get(Calendar.YEAR), monthsList[k]))
            }
        }
        monthsScrollView = mView.findViewById(R.id.calendar_months_scroll_view)
        monthsListView = mView.findViewById(R.id.calendar_months_all)
        // Binds strip children to months by position; each child must be a RelativeLayout wrapping
        // a LinearLayout whose first child is the number and second the label.
        for ((index, relativeLayout: View) in monthsListView.children.withIndex()) {
            val month = MonthsViews()
            relativeLayout as RelativeLayout
            month.layout = relativeLayout.getChildAt(0) as LinearLayout
            month.textMonth = month.layout.getChildAt(1) as TextView
            month.textValue = month.layout.getChildAt(0) as TextView
            month.textValue.text = months[index].last().toString()
            allMonths.add(month)
            // The tag carries the index into the click listener.
            relativeLayout.tag = index

            relativeLayout.clickWithTrigger {
                selectMonth(it.tag as Int)
                // selectMonth must come first, because the new adapter builds its page from the
                // preSelectMonth it sets.
                initPageView()
            }
        }
    }

    private fun selectMonth(m: Int) {
        if (preSelectMonth != -1) {
            // Unhighlights the previous selection; on the first call this is index 6 itself, which
            // is turned red again just below.
            allMonths[preSelectMonth].textMonth.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
            allMonths[preSelectMonth].textValue.setTextColor(context.resources.getColor(R.color.GraryTooHeavyColor))
        }
        allMonths[m].textMonth.setTextColor(context.resources.getColor(R.color.RedColor))
        allMonths[m].textValue.setTextColor(context.resources.getColor(R.color.RedColor))
        var selectMonthLayout = allMonths[m].layout.parent as RelativeLayout
        // Scroll target that centres the entry: with left 600, width 120 and a 1080 screen it is
        // 600 - 540 + 60 = 120.
        var index = (selectMonthLayout.left - ToolUtil.mScreenWidth(context) / 2 + selectMonthLayout.width / 2).toInt()
        monthsScrollView.scrollToAmination(index, 0)
        preSelectMonth = m
    }

    private fun getListData(year: String, month: String, hold: PageViewHold) {
        // Loading state comes first: only the animated loading view shows while the request runs.
        hold.noView.visibility = View.GONE
        hold.loadingView.visibility = View.VISIBLE
        hold.lisView.visibility = View.GONE
        hold.loadingView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.no_view_alpha))
        hold.lisView.hidePinnedHeaderView()
        Api.getCalendarData(year, month, brandIds, isHot).success {
            hold.loadingView.clearAnimation()
            hold.loadingView.visibility = View.GONE
            hold.lisView.visibility = View.VISIBLE
            var data = CalendarData()
            if (it.size > 0) {
                hold.lisView.showPinnedHeaderView()
                val c = Calendar.getInstance()
                val nowDay = c.get(Calendar.DAY_OF_MONTH)
                // For the current month, days before today are dropped; the day is the integer
                // read from character 8 onward of each entry's first key, so a key ending in "15"
                // is kept from the 15th on.
                if (year == c.get(Calendar.YEAR).toString() && month == (c.get(Calendar.MONTH) + 1).toString()) {
                    it.forEach { last ->
                        val dayStr = last.keys.first().substring(8)
                        if (dayStr.toInt() >= nowDay) {
                            data.add(last)
                        }
                    }
                } else {
                    data.addAll(it)
                }
            } else {
                hold.noView.visibility = View.VISIBLE
            }
            // Also when every day of the current month is before today.
            if (data.isEmpty()) { hold.noView.visibility = View.VISIBLE; hold.lisView.hidePinnedHeaderView() }
            (hold.lisView.expandableListAdapter as CalendarAdapter).setData(data)
            // Every group is expanded after new data arrives.
            var groupCount = hold.lisView.expandableListAdapter.groupCount
            // 默认全部展开
            for (i in 0..groupCount - 1)
                hold.lisView.expandGroup(i)
        }
    }
    private fun initPageView() {
        pageView = mView.findViewById(R.id.calendar_page)
        // A new adapter is made on each call and has one page; position is ignored and
        // preSelectMonth picks the month.
        pageView.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // A cached page for the month is reattached instead of inflated, so its data is
                // not fetched again.
                if (showPageView.containsKey(preSelectMonth)) {
                    container.addView(showPageView[preSelectMonth]!!.view)
                } else {
                    val newView =
                        LayoutInflater.from(context).inflate(R.layout.calendar_expend_view, null, false)
                    val pageView = PageViewHold(newView)
                    pageView.lisView.setAdapter(CalendarAdapter(context))
                    container.addView(pageView.view)

                    // Returning true consumes group clicks, so the groups expanded by getListData
                    // stay open.
                    pageView.lisView.setOnGroupClickListener { parent, v, groupPosition, id -> true }
                    getListData(
                        months[preSelectMonth].first().toString(),
                        months[preSelectMonth].last().toString(),
                        pageView
                    )
                    // Stored after getListData starts; the request fills this same holder when it
                    // succeeds.
                    showPageView[preSelectMonth] = pageView
                }

                return showPageView[preSelectMonth]!!.view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Only detaches the view; the holder stays in showPageView for reuse.
                container.removeView(obj as View)
            }

            override fun getCount(): Int {
                return 1
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }
        }
        // The listener of an earlier call is replaced, not added to.
        pageView.clearOnPageChangeListeners()
        pageView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The page position is used directly as a month index.
                selectMonth(position)
            }

        })
    }
}
