/*
 * Shows a vertical list of boost time slots grouped by day under sticky day headers, kept in step
 * with a row of day tabs. onCreate must call initBoostRV before initTabs, because getItems, run
 * inside initBoostRV, fills boostDateItems, which initTabs reads to build one tab per day.
 * Selecting a tab scrolls the list to that day's first slot. Scrolling the list selects the tab of
 * the first fully visible row's day, with tabFromScroll marking those selections. The launching
 * Intent supplies a BoostModel and a start position, and tapping any row opens
 * BoostDetailActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.BoostCalenderAdapter
import com.pelvedor.swiftrydedriver.models.*
import com.pelvedor.swiftrydedriver.models.BoostDateModel
import com.pelvedor.swiftrydedriver.models.BoostModel
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import kotlinx.android.synthetic.main.activity_boost_calender.*

class BoostCalenderActivity : BaseActivity() {


    // Slots are added day by day, so each day's rows are contiguous and the first row whose day
    // matches a tab is the top of that day's block.
    private val boostItems = ArrayList<BoostCalenderModel>()
    // One entry per tab, in tab order, so tab position i and index i refer to the same day.
    private val boostDateItems = ArrayList<BoostDateModel>()
    private lateinit var boostCalenderAdapter: BoostCalenderAdapter
    private lateinit var mLinearManager: LinearLayoutManager
    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    // Set while the list's own scrolling selects the tab of the day in view.
    private var tabFromScroll = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost_calender)
        initBoostRV()
        initTabs()
        setupToolbar()
        initScroller()
        // The launching Intent must carry a BoostModel under "DATA": the declared non-null type
        // makes a missing extra throw here.
        val data: BoostModel = intent.getParcelableExtra("DATA")
        // With no "INDEX" extra, the list starts at its top row.
        val index = intent.getIntExtra("INDEX", 0)
        initFromPrevious(data, index)
    }

    private fun initFromPrevious(data: BoostModel, index: Int) {

        // index is a row position in boostItems, and offset 0 puts that row at the top. If the tab
        // selected below differs from the current one, its onTabSelected then scrolls to the day's
        // first row. For example, index 7 with day "2 DEC" ends on row 5. If that tab is already
        // selected, as the first tab is once added, only the reselect callback runs and row 7
        // stays on top.
        mLinearManager.scrollToPositionWithOffset(index, 0)
        for (i in 0 until boostDateItems.size) {
            // If no tab title equals data.day, the tab selection is left unchanged.
            if (data.day.contentEquals(boostDateItems[i].title)) {
                tabs.getTabAt(i)!!.select()
                break
            }

        }
    }

    private fun initScroller() {
        smoothScroller = object : LinearSmoothScroller(this) {
            // SNAP_TO_START aligns the target row's top with the list's top instead of scrolling
            // only until the row is visible.
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
    }

    private fun initTabs() {
        for(i in 0 until boostDateItems.size) {
            // Tabs are built in boostDateItems order, which gives the position-to-index match that
            // onTabSelected and onScrolled rely on.
            tabs.addTab(tabs.newTab().setText(boostDateItems[i].getTitle()))
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab that the list's own scrolling selected leaves the list where it is.
                if (tabFromScroll)
                    return
                for(i in 0 until boostItems.size) {
                    // Example: tab 2 ("3 DEC") matches first at row 10. Days with no slots, such
                    // as "5 DEC" to "19 DEC", match no row, so the list stays where it is.
                    if(boostDateItems[tab.position].getTitle().contentEquals(boostItems[i].getDay())) {

                        mLinearManager.scrollToPositionWithOffset(i, 0)
                        break
                    }

                }
            }

        })
    }

    private fun initBoostRV() {

        mLinearManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        boostCalenderAdapter =
            BoostCalenderAdapter(this, boostItems, object : BoostCalenderAdapter.ClickListener {
                // The tapped position is not passed on, so the detail screen opens the same for
                // every row.
                override fun onRootClick(position: Int) {
                    val intent = Intent(this@BoostCalenderActivity, BoostDetailActivity::class.java)
                    startActivity(intent)
                }

            })
        boost_rv.adapter = boostCalenderAdapter
        boost_rv.layoutManager = mLinearManager

        // The decoration caches the headers it draws, so the observer below clears that cache
        // whenever the adapter reports a full data change.
        val headersDecor = StickyRecyclerHeadersDecoration(boostCalenderAdapter)
        boost_rv.addItemDecoration(headersDecor)
        boostCalenderAdapter.registerAdapterDataObserver(object:RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }

        })

        // This runs after the adapter and its observer exist, because getItems ends with
        // notifyDataSetChanged.
        getItems()

        boost_rv.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: if row 6 is the first fully visible row, its day "2 DEC" matches index
                // 1 and tab 1 is selected.
                for(i in 0 until boostDateItems.size) {
                    if(boostItems[mLinearManager.findFirstCompletelyVisibleItemPosition()].getDay().contentEquals(boostDateItems[i].getTitle())) {
                        // Selecting a tab here also fires onTabSelected, which leaves the list
                        // where it is.
                        tabFromScroll = true
                        tabs.getTabAt(i)!!.select()
                        tabFromScroll = false
                        break
                    }
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Each time the screen comes to the front, it registers itself with AppController as the
        // current activity.
        AppController.getInstance().setCurrentActivity(this)
    }

    private fun getItems() {

        // Builds 19 tab days titled "1 DEC" to "19 DEC".
        for(i in 1..19) {
            var item = BoostDateModel()
            item.selected = false
            item.title = "$i DEC"
            boostDateItems.add(item)
        }

        // Four day blocks of five slots each give 20 rows: positions 0–4 for "1 DEC", 5–9 for "2
        // DEC", 10–14 for "3 DEC" and 15–19 for "4 DEC". Only row 3 is marked selected.
        for (i in 0..4) {
            var item = BoostCalenderModel()
            item.setDay("1 DEC")
            item.setTitle("1.1x - 1.3x")
            item.setSubtitle("1 PM - 3 PM")
            if (i == 3) {
                item.selected = true
            }
            boostItems.add(item)
        }

        for (i in 0..4) {
            var item = BoostCalenderModel()
            item.setDay("2 DEC")
            item.setTitle("1.1x - 1.3x")
            item.setSubtitle("1 PM - 3 PM")

            boostItems.add(item)
        }

        for (i in 0..4) {
            var item = BoostCalenderModel()
            item.setDay("3 DEC")
            item.setTitle("1.1x - 1.3x")
            item.setSubtitle("1 PM - 3 PM")

            boostItems.add(item)
        }

        for (i in 0..4) {
            var item = BoostCalenderModel()
            item.setDay("4 DEC")
            item.setTitle("1.1x - 1.3x")
            item.setSubtitle("1 PM - 3 PM")

            boostItems.add(item)
        }

        // A single full-change notification covers all 20 rows and also triggers the header cache
        // reset.
        boostCalenderAdapter.notifyDataSetChanged()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.boost_calender)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        // Back and the toolbar's up arrow both just close this screen.
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
