/*
 * Shows a driver's earnings for one week. The chosen week arrives as JSON in the "object" extra,
 * and its start and end dates drive a weekly-summary request through networkController. The reply
 * comes back through an EventBus @Subscribe handler as a JSONObject, or as an ErrorModel on
 * failure. A successful reply fills the money and trip text views, feeds payment_graph to the bar
 * chart, and feeds daily_trips to a list whose rows open that day's trip details. The visibility
 * of loading_bar marks a pending request: it is shown before the request, hidden by either
 * handler, and read in onPause.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.DailyTripPaymentAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GraphModel
import com.pelvedor.swiftrydedriver.models.PastWeeksModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_weekly_summary.*
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class WeeklySummaryActivity : BaseActivity() {
    private var model = PastWeeksModel()
    /**
     * Help link used until a reply replaces it with earning_help_url, so tapping help before the
     * reply arrives opens this default.
     */
    private var webUrl = "google.com"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_summary)
        initViews()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.weekly_summary)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        model = Gson().fromJson(intent.getStringExtra("object"), PastWeeksModel::class.java)

        // The header shows the raw start and end strings from the passed week, for example "a -
        // b".
        date_tv.text = model.week_start_date + " - " + model.week_end_date
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            // The !! requires a stored driver id; a null id throws before any request is sent.
            networkController.getWeeklySummary(sessionController().driverModel.id!!, model.week_start_date, model.week_end_date, Utils.getAuthToken(this))
        }
        transaction_card.setOnClickListener {
            val intent = Intent(this, BalanceActivity::class.java)
            // Opens the balance screen with the "from" flag set to true.
            intent.putExtra("from",true)
            startActivity(intent)
        }
        help_ll.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("URL", webUrl)
            intent.putExtra("title", getString(R.string.earning_help))
            startActivity(intent)
        }
    }

    /**
     * Turns each day's earning into one bar and keeps that day's name, at the same index, as the
     * axis label.
     */
    private fun setBarChart(graphList: MutableList<GraphModel>) {
        bar_chart.setDrawValueAboveBar(true)
        bar_chart.description = null
        var xVal = 0
        val barEntries = ArrayList<BarEntry>()
        val daysList = ArrayList<String>()
        for (i in 0 until graphList.size) {
            // Incremented before use, so bars sit at x = 1..n. For three days the bars are at 1, 2
            // and 3, and their labels are at indices 0, 1 and 2.
            xVal++
            val value = graphList[i].earning.toFloat()
            barEntries.add(BarEntry(xVal.toFloat(), value))
            daysList.add(graphList[i].day)
        }
        val barDataSet = BarDataSet(barEntries, getString(R.string.earnings))
        barDataSet.color = ContextCompat.getColor(this,R.color.blue_color)
        barDataSet.valueTextColor = ContextCompat.getColor(this,R.color.white)
        barDataSet.isHighlightEnabled = false

        val barData = BarData(barDataSet)
        barData.barWidth = 0.5f // set custom bar width

        bar_chart.data = barData
        bar_chart.invalidate()
        bar_chart.setTouchEnabled(false)
        bar_chart.setScaleEnabled(false)
        bar_chart.xAxis.valueFormatter = object : IAxisValueFormatter {
            // With one day, every axis value maps to that day's label. Otherwise, for example,
            // value 2.0 becomes index 1, the second day.
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Bar x-values start at 1, so shift back to the label index
                return if (daysList.size==1)daysList[0] else daysList[value.toInt()-1]
            }

        }
        bar_chart.xAxis.position = XAxis.XAxisPosition.BOTH_SIDED

        // Whole-number label steps keep value.toInt() - 1 landing on a real day instead of
        // repeating labels at fractional positions.
        bar_chart.xAxis.granularity = 1f
    }

    override fun onPause() {
        super.onPause()
        // The summary still comes here if it was asked for before the screen went to the
        // background.
        leaveBus(loading_bar.visibility == View.VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen as the app's current activity each time it returns to the front.
        AppController.getInstance().currentActivity=this
        // Joins the bus before any reply can be handled. onPause decides whether to leave it
        // again.
        joinBus()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Closes this screen only. The toolbar up arrow also reaches this through
        // onSupportNavigateUp.
        finish()
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        // Counterpart of the leaveBus call in onPause, which was passed true while loading_bar was
        // still showing.
        leaveBusIfPaused()
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun getWeeklySummary(jsonObject: JSONObject) {
        leaveBusIfPaused()
        // Each getString and getJSONArray throws if its key is missing, so every key read here
        // must be present in the reply.
        webUrl = jsonObject.getString("earning_help_url")
        val currency = jsonObject.getString("currency")
        earning_tv.text = "$currency " + jsonObject.getString("weekly_payment")
        payment_tv.text = "$currency " + jsonObject.getString("weekly_payment")
        // The single weekly_payment value fills three separate views.
        trip_payment_tv.text = "$currency " + jsonObject.getString("weekly_payment")
        payout_tv.text = "$currency " + jsonObject.getString("payout")
        cash_collected_tv.text = "$currency " + jsonObject.getString("cash_collected")
        direct_deposit_tv.text = "$currency " + jsonObject.getString("direct_deposit")
        rollover_tv.text = "$currency " + jsonObject.getString("rollover_adjustments")
        online_time_tv.text = jsonObject.getString("weekly_time_online")
        trips_tv.text = jsonObject.getString("weekly_trips_taken")

        val graphList = ArrayList<GraphModel>()
        val array = jsonObject.getJSONArray("payment_graph")
        for (i in 0 until array.length()) {
            val model = Gson().fromJson(array.getJSONObject(i).toString(), GraphModel::class.java)
            // Each graph entry carries the reply's currency, because the per-day JSON objects do
            // not include it.
            model.currency = currency
            graphList.add(model)
        }
        setBarChart(graphList)

        val tripList = ArrayList<GraphModel>()
        val tripArray = jsonObject.getJSONArray("daily_trips")
        for (i in 0 until tripArray.length()) {
            val model = Gson().fromJson(tripArray.getJSONObject(i).toString(), GraphModel::class.java)
            model.currency = currency
            tripList.add(model)
        }
        trips_rv.layoutManager = LinearLayoutManager(this)
        // A divider decoration is added each time a reply is handled.
        trips_rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        trips_rv.adapter = DailyTripPaymentAdapter(this, tripList, object : DailyTripPaymentAdapter.onItemClick {
            override fun onClick(position: Int) {
                val intent =Intent(this@WeeklySummaryActivity, TripDetailActivity::class.java)
                intent.putExtra("getDaily",true)
                // The trip screen gets the row's numaricDate together with the getDaily flag.
                intent.putExtra("date",tripList[position].numaricDate)
                startActivity(intent)
            }

        })
        // Hidden only after every view is filled. If an earlier step throws, the bar stays
        // visible, and onPause treats the request as still pending.
        loading_bar.visibility = View.GONE
    }
}
