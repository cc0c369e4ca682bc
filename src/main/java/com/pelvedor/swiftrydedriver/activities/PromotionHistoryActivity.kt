/*
 * Lists the driver's previous promotion quests, loaded page by page. init stamps the current time
 * and asks networkController for the first page at offset 0. The reply arrives on the event bus in
 * getPreviousQuests, which appends it to items (the same list the adapter was built on) and
 * updates listSize. The scroll listener set up in setupRV asks for the next page at offset
 * listSize once the last row is on screen, using index and count to stop repeats and to end
 * paging. Tapping a row opens PromotionDetailActivity for that quest.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.PromotionHistoryAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.PromotionHistoryModel
import com.pelvedor.swiftrydedriver.utils.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe

@Suppress("DEPRECATION")
class PromotionHistoryActivity : BaseActivity() {


    private lateinit var promotionHistoryAdapter: PromotionHistoryAdapter


    /**
     * Number of quests held so far. It is both the offset sent with each follow-up request and the
     * bound the paging check compares against.
     */
    private var listSize = 0

    private val items = ArrayList<PromotionHistoryModel>()

    /**
     * Set once in init and sent with every page, so all pages are asked for against the same
     * moment.
     */
    private var currentDate = ""

    private var visibleItemCount: Int = 0     //visible item count
    private var totalItemCount: Int = 0      //total item count
    private var pastVisibleItems: Int = 0     //past visible item count

    /**
     * index grows by count each time a follow-up page is requested, and count is the assumed page
     * size. Paging stops once index plus count exceeds listSize, which happens after a short page.
     */
    private var index: Int = 0
    private var count: Int = 0



    private lateinit var mLinearManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_promotion_history)

        init()
        setupRV()
    }


    private fun init() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(getString(R.string.promotion_history))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // Both restart on every creation. If the first page holds only 30 rows, 100 + 0 > 30, so
        // the scroll check never asks for more.
        count = 100
        index = 0

        val c = Calendar.getInstance() // or use Date() to get the current date

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        currentDate = dateFormat.format(c.time)


        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            // Offset 0 for the first page; follow-up pages pass listSize instead.
            networkController.getPreviousQuests(
                sessionController().getDriverModel().id!!,
                currentDate,
                0,
                Utils.getAuthToken(this)
            )
        }
    }


    private fun setupRV() {

        // Kept in a field because the scroll listener reads its child count, item count and first
        // visible position.
        mLinearManager = LinearLayoutManager(this)


        findViewById<RecyclerView>(R.id.promotion_history_rv).apply {
            layoutManager = mLinearManager
            addItemDecoration(DividerItemDecoration(this@PromotionHistoryActivity, DividerItemDecoration.VERTICAL))

            promotionHistoryAdapter = PromotionHistoryAdapter(this@PromotionHistoryActivity,
                items, object : PromotionHistoryAdapter.ClickListener {
                    override fun onRootClick(position: Int) {
                        val intent = Intent(this@PromotionHistoryActivity, PromotionDetailActivity::class.java)
                        // The position is looked up in items, the list the adapter was given.
                        intent.putExtra("questId", items[position].quest_id)
                        startActivity(intent)
                    }
                })

            adapter = promotionHistoryAdapter


            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        //check for scroll down
                        visibleItemCount = mLinearManager.childCount
                        totalItemCount = mLinearManager.itemCount
                        pastVisibleItems = mLinearManager.findFirstVisibleItemPosition()


                        // True when the last visible row reaches the end of the list. For 10 rows
                        // on screen starting at position 90 of 100, 10 + 90 >= 100.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // With pages of 100, one page gives listSize 100, so 100 + 0 <= 100
                            // passes and index becomes 100. Later callbacks see 200 > 100 until
                            // the next page lifts listSize to 200. A short page of 40 leaves
                            // listSize 140, and 200 > 140 stops paging.
                            if (count + index <= listSize) {
                                // Advanced as the request is sent, so repeated scroll callbacks
                                // during loading fail the check above and do not send duplicate
                                // requests.
                                if (!Utils.isInternetConnected(this@PromotionHistoryActivity)) {
                                    // index is not advanced on this path, so the next scroll to
                                    // the bottom tries again and shows the dialog again.
                                    Utils.infoDialog(
                                        this@PromotionHistoryActivity,
                                        "",
                                        getString(R.string.internet_connection_error),
                                        false,
                                        false
                                    )
                                } else {
                                    index += count
                                    // The bottom progress_bar marks a follow-up page and
                                    // loading_bar marks the first; onPause checks both.
                                    this@PromotionHistoryActivity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

                                    //api call
                                    networkController.getPreviousQuests(
                                        sessionController().getDriverModel().id!!,
                                        currentDate,
                                        listSize,
                                        Utils.getAuthToken(this@PromotionHistoryActivity)
                                    )
                                }
                            }
                        }
                    }
                }
            })
        }
    }


    //region LifeCycleEvents===========================>>
    override fun onPause() {
        super.onPause()
        // Left while paused, unless a page is in flight: that page still comes here.
        leaveBus(findViewById<RelativeLayout>(R.id.loading_bar).visibility == View.VISIBLE
                || findViewById<ProgressBar>(R.id.progress_bar).visibility == View.VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Joined in onResume to pair with leaveBus in onPause.
        joinBus()
    }
    //endregion LifeCycle Events

    //region EventBusEvents=====================================>>
    @Subscribe
    fun onError(model: ErrorModel) {
        // Both indicators are cleared because either request may have failed. leaveBusIfPaused
        // follows because onPause may have kept the bus open for this reply.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        leaveBusIfPaused()
        Utils.infoDialog(this, "", model.message, false, true)
    }


    @Subscribe
    fun getPreviousQuests(list: List<PromotionHistoryModel>) {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        leaveBusIfPaused()

        // Pages are appended, never replaced, so listSize becomes the offset for the next request.
        items.addAll(list)
        listSize = items.size

        // An empty reply shows the no-data view only while nothing has loaded yet. An empty later
        // page leaves the list visible and, with index already advanced, ends paging.
        if(items.size > 0){
            promotionHistoryAdapter.notifyDataSetChanged()
            findViewById<RelativeLayout>(R.id.no_data_rl).visibility = View.GONE
            findViewById<RecyclerView>(R.id.promotion_history_rv).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.no_data_rl).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.promotion_history_rv).visibility = View.GONE
        }
    }

    //endregion EventBusEvents

    //region Utilities=====================>>
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back just finishes the activity, and onSupportNavigateUp sends the toolbar's up arrow here
     * as well.
     */
    override fun onBackPressed() {
        finish()
    }
    //endregion
}
