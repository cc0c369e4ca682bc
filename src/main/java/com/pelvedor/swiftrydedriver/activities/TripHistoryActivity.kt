/*
 * Shows the signed-in driver's past trips in a scrolling list that loads more rows as the user
 * reaches the bottom. The first page is requested on creation with offset 0, and later pages are
 * requested from the scroll listener using the number of rows already held as the offset.
 * Responses and errors come back asynchronously as EventBus events, which this activity receives
 * only between onResume and onPause. Each response is appended to items, which the adapter shares,
 * and listSize is then updated so the scroll listener can decide whether another page may exist.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.TripHistoryAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.TripHistoryModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_trip_history.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TripHistoryActivity : BaseActivity() {

    /**
     * Backing list handed to the adapter; pages are appended here, never replaced.
     */
    private val items: ArrayList<TripHistoryModel> = arrayListOf()
    /**
     * Scroll metrics refreshed on each downward scroll to detect reaching the end of the list.
     */
    private var pastVisibleItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private lateinit var mLinearManager: LinearLayoutManager
    /**
     * index counts rows already requested and count is the page size; together with listSize they
     * decide whether another request is sent.
     */
    private var index: Int = 0
    private var count: Int = 0
    private var listSize: Int = 0
    private lateinit var tripHistoryAdapter: TripHistoryAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_history)
        init()
        setupRV()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.trip_history)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Page size of 100; a page returning fewer rows than this ends paging.
        count = 100
        index = 0
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(
                this,
                "",
                getString(R.string.internet_connection_error),
                false,
                true
            )
        } else {
            // Full-screen loader for the first page only; later pages show progress_bar instead.
            loading_bar.visibility = View.VISIBLE
            networkController.getDriverPastTrips(
                sessionController().driverModel.id!!,
                0,
                Utils.getAuthToken(this)
            )
        }
    }

    private fun setupRV() {
        trip_history_rv.setHasFixedSize(true)

        mLinearManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        trip_history_rv.layoutManager = mLinearManager
        trip_history_rv.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        tripHistoryAdapter = TripHistoryAdapter(this, items,
            object : TripHistoryAdapter.ClickListener {
                override fun onRootClick(position: Int) {
                    var i = Intent(this@TripHistoryActivity, TripDetailActivity::class.java)
                    // The position indexes straight into items because the adapter displays that
                    // same list.
                    i.putExtra("id", items[position].trip_id)
                    startActivity(i)
                }
            })
        trip_history_rv.adapter = tripHistoryAdapter

        // load the next page when scrolled to the end of the list
        trip_history_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls never trigger loading.
                if (dy > 0) {
                    visibleItemCount = mLinearManager.childCount
                    pastVisibleItems = mLinearManager.findFirstVisibleItemPosition()
                    totalItemCount = mLinearManager.itemCount
                    // True once the last row is on screen, e.g. 8 visible rows starting at
                    // position 92 of 100 gives 100 >= 100.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // Another page is requested only when every requested row has arrived:
                        // after a full first page, 100 + 0 <= 100 passes; if the next page returns
                        // 40 rows, listSize becomes 140 and 200 <= 140 stops paging.
                        if (count + index <= listSize) {
                            if (!Utils.isInternetConnected(this@TripHistoryActivity)) {
                                Utils.infoDialog(
                                    this@TripHistoryActivity,
                                    "",
                                    getString(R.string.internet_connection_error),
                                    false,
                                    false
                                )
                            } else {
                                // Advancing index before the reply makes the check above fail (200
                                // <= 100) until the page arrives, so repeated scroll events don't
                                // send duplicate requests.
                                index += count
                                progress_bar.visibility = View.VISIBLE
                                // The offset is the number of rows already held.
                                networkController.getDriverPastTrips(
                                    sessionController().driverModel.id!!,
                                    listSize,
                                    Utils.getAuthToken(this@TripHistoryActivity)
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume, so the subscriber is never registered twice.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    /**
     * Hides both loaders so neither stays visible after a failed request.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE

        Utils.infoDialog(this, "", model.message, false, true)

    }

    /**
     * Receives every page, first or later, and is matched by its List parameter type.
     */
    @Subscribe
    fun getDriverPastTrips(list: List<TripHistoryModel>) {
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE

        items.addAll(list)
        // listSize feeds both the paging check and the next request's offset.
        listSize = items.size
        // The empty state shows only when no rows have ever arrived; an empty later page leaves
        // the list visible.
        if (items.size > 0) {
            tripHistoryAdapter.notifyDataSetChanged()
            no_data_rl.visibility = View.GONE
            trip_history_rv.visibility = View.VISIBLE

        } else {
            no_data_rl.visibility = View.VISIBLE
            trip_history_rv.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finishes directly, so both up navigation and back close this screen.
     */
    override fun onBackPressed() {
        finish()
    }
}
