/*
 * Lists rider feedback for the driver in a RecyclerView and loads it from the server one page at a
 * time. Requests go out from onResume, from the scroll listener when the end of the list is
 * reached, and from pull-to-refresh. Each request asks for feedback starting at the number of
 * items already held. Results arrive as EventBus events while the activity is in the foreground.
 * They are appended to items, the list the adapter shows, and the new total decides whether
 * another page may be loaded. onError hides every progress indicator before it shows the message.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.RiderFeedbackAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.FeedbackModel
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_rider_feedback.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RiderFeedbackActivity : BaseActivity() {
    private lateinit var feedbackAdapter: RiderFeedbackAdapter
    private lateinit var mLinearManager: LinearLayoutManager
    /**
     * Shared with the adapter, so it is changed in place rather than replaced.
     */
    private var items: ArrayList<FeedbackModel> = ArrayList()

    /**
     * Scratch values read from the layout manager on each downward scroll.
     */
    internal var pastVisibleItems: Int = 0
    internal var visibleItemCount: Int = 0
    internal var totalItemCount: Int = 0
    /**
     * Offset of the last page requested by scrolling. It is compared with listSize to decide
     * whether another page may exist.
     */
    internal var index = 0
    /**
     * Number of items held after the latest response.
     */
    internal var listSize: Int = 0
    /**
     * Page size used in the paging check, set to 50 in setupRV.
     */
    internal var count: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rider_feedback)

        setupToolbar()
        setupRV()
    }

    private fun setupRV() {
        count = 50
        index = 0

        mLinearManager = LinearLayoutManager(this)
        feedback_rv.layoutManager = mLinearManager
        feedback_rv.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        feedbackAdapter = RiderFeedbackAdapter(this, items)
        feedback_rv.adapter = feedbackAdapter

        // Loads the next page once the list is scrolled to its end
        feedback_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = mLinearManager.childCount
                    pastVisibleItems = mLinearManager.findFirstVisibleItemPosition()
                    totalItemCount = mLinearManager.itemCount

                    // Example with count 50: a first response of 50 items gives listSize 50, and
                    // 50 + 0 <= 50, so the next page is requested and index becomes 50. If that
                    // page brings only 20 items, listSize is 70 and 50 + 50 > 70, so no more pages
                    // load. A first response with fewer than 50 items stops paging at once.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount && count + index <= listSize) {
                        // index moves forward as the request is sent, so further scroll events at
                        // the end do not trigger it again once the limit is reached.
                        if (!Utils.isInternetConnected(this@RiderFeedbackActivity))
                            Utils.infoDialog(this@RiderFeedbackActivity, "", this@RiderFeedbackActivity.getString(R.string.internet_connection_error), false, false)
                        else {
                            index += count
                            progress_bar.visibility = View.VISIBLE
                            callService()
                        }
                    }
                }
            }
        })

        swipe_refresh.setOnRefreshListener {
            if (!Utils.isInternetConnected(this@RiderFeedbackActivity)) {
                swipe_refresh.isRefreshing = false
                Utils.infoDialog(this@RiderFeedbackActivity, "", this@RiderFeedbackActivity.getString(R.string.internet_connection_error), false, false)
            } else {
                // items is emptied in place, the list the adapter shows, and paging restarts at
                // offset 0.
                items.clear()
                feedbackAdapter.notifyDataSetChanged()
                index = 0
                swipe_refresh.isRefreshing = true
                callService()
            }
        }
    }

    private fun callService() {
        // The offset is items.size, not index, so a call from onResume continues after the items
        // already held instead of starting again.
        networkController.getDriverFeedback(sessionController().driverModel.id!!, items.size, Utils.getAuthToken(this))
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.rider_feedback)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        EventBus.getDefault().register(this)

        // This runs on every resume, so returning to the screen requests another page, which is
        // appended to items.
        if (!Utils.isInternetConnected(this))
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        else {
            loading_bar.visibility = View.VISIBLE
            callService()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        this@RiderFeedbackActivity.finish()
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        swipe_refresh.isRefreshing = false
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onResponse(list: List<FeedbackModel>) {
        items.addAll(list)
        // Updated before the visibility check so that the scroll listener's paging test uses the
        // new total.
        listSize = items.size
        // Empty here means there is no feedback at all, including after a refresh that returned
        // nothing. The adapter was already told about the cleared list when the refresh started.
        if (items.size == 0) {
            no_data_ll.visibility = View.VISIBLE
            swipe_refresh.visibility = View.GONE
        } else {
            no_data_ll.visibility = View.GONE
            swipe_refresh.visibility = View.VISIBLE
            feedbackAdapter.notifyDataSetChanged()
        }

        swipe_refresh.isRefreshing = false
        progress_bar.visibility = View.GONE
        loading_bar.visibility = View.GONE
    }
}
