/*
 * Shows the driver's past weeks as a paged list. The first page is requested at offset 0 on
 * creation, and later pages are requested when the user scrolls down to the end of the list.
 * Replies arrive as EventBus events while the screen is resumed. Each JSONArray is parsed into
 * PastWeeksModel items and appended to one list that backs the adapter, and listSize is updated to
 * give the offset of the next request. Tapping a row opens WeeklySummaryActivity with that item as
 * JSON.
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
import com.pelvedor.swiftrydedriver.adapter.PastWeeksAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.PastWeeksModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_past_weeks.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray

class PastWeeksActivity : BaseActivity() {

    /**
     * Page size. It is used only to judge whether the last page was full; the request itself sends
     * just the offset.
     */
    private var count: Int = 0
    /**
     * Grows by count with each scroll-triggered request, so count + index is the item total that a
     * full run of pages would have reached.
     */
    private var index: Int = 0
    /**
     * Item count after the last reply, sent as the offset of the next request.
     */
    private var listSize: Int = 0
    private var pastVisibleItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private lateinit var mLinearManager: LinearLayoutManager
    /**
     * Passed to the adapter. Replies append to it before the adapter is notified, and row clicks
     * index into it by position.
     */
    private val items: ArrayList<PastWeeksModel> = ArrayList()
    private lateinit var pastWeeksAdapter: PastWeeksAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_weeks)
        init()
        setupRV()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.past_weeks)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        count = 100
        index = 0

        // When offline, only a dialog is shown and no request is made here.
        if (!Utils.isInternetConnected(this))
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        else {
            loading_bar.visibility = View.VISIBLE
            networkController.getPastWeeks(
                    sessionController().driverModel.id!!,
                    0,
                    Utils.getAuthToken(this)
            )
        }
    }

    private fun setupRV() {
        mLinearManager = LinearLayoutManager(this)
        past_weeks_rv.layoutManager = mLinearManager
        past_weeks_rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        pastWeeksAdapter = PastWeeksAdapter(this, items, object : PastWeeksAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                val intent = Intent(this@PastWeeksActivity, WeeklySummaryActivity::class.java)
                // The tapped item is handed over as a Gson JSON string in the "object" extra.
                intent.putExtra("object", Gson().toJson(items[position]))
                startActivity(intent)
            }
        })
        past_weeks_rv.adapter = pastWeeksAdapter
        past_weeks_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = mLinearManager.childCount
                    pastVisibleItems = mLinearManager.findFirstVisibleItemPosition()
                    totalItemCount = mLinearManager.itemCount

                    // Load the next page once the end of the list is reached and the last page was full
                    if (visibleItemCount + pastVisibleItems >= totalItemCount && (count + index) <= listSize) {
                        // Advancing index as the request is sent stops further scroll events from
                        // asking for the same page again. For example, after a full first page,
                        // listSize is 100 and 100 + 0 <= 100, so a load starts and index becomes
                        // 100. The next load then needs listSize to reach at least 200.
                        if (!Utils.isInternetConnected(this@PastWeeksActivity))
                            // If offline, index is not advanced, so the next downward scroll at
                            // the end of the list tries the same page again.
                            Utils.infoDialog(this@PastWeeksActivity, "", getString(R.string.internet_connection_error), false, false)
                        else {
                            index += count
                            progress_bar.visibility = View.VISIBLE
                            networkController.getPastWeeks(
                                    sessionController().driverModel.id!!,
                                    listSize,
                                    Utils.getAuthToken(this@PastWeeksActivity)
                            )
                        }
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        // Both the full-screen loader and the bottom progress bar are hidden, because the failed
        // call may have been either the first load or a later page.
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE

        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun getPastWeeks(jsonArray: JSONArray) {
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE

        for (i in 0 until jsonArray.length()) {
            // Each element is turned back into a string and parsed by Gson into a model.
            val pastWeeksModel = Gson().fromJson(jsonArray.getJSONObject(i).toString(), PastWeeksModel::class.java)
            items.add(pastWeeksModel)
        }

        // A short page ends paging. For example, if 40 items arrive after a first page of 100,
        // listSize becomes 140 while index is 100, and 100 + 100 <= 140 fails, so no further
        // request is sent.
        listSize = items.size

        // An empty reply to a later page leaves the earlier rows visible; the empty view appears
        // only when nothing has been loaded at all.
        if (items.size > 0) {
            pastWeeksAdapter.notifyDataSetChanged()
            no_data_rl.visibility = View.GONE
            past_weeks_rv.visibility = View.VISIBLE
        } else {
            no_data_rl.visibility = View.VISIBLE
            past_weeks_rv.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
