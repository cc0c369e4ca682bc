/*
 * Shows either one trip's fare breakdown or a summary of one day's earnings, depending on the
 * boolean "getDaily" extra. initViews reads the extras, shows or hides views for the chosen mode
 * and sends one request through networkController. The reply arrives later as an EventBus event: a
 * JSONObject is handled by getTripDetails, a String by getDailyEarning, and an ErrorModel by
 * onError. The activity is registered with EventBus only between onResume and onPause. Both
 * success handlers replace webUrl, which the help row opens, and tapping a row in the daily list
 * opens this activity again for that row's trip.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.DailyTripPaymentAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GraphModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_trip_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class TripDetailActivity : BaseActivity() {

    /**
     * Trip id from the "id" extra; it stays 0 when the extra is absent and is only sent in
     * single-trip mode.
     */
    private var bookingId = 0
    /**
     * True selects daily-earnings mode, which changes both the layout and the request that is
     * sent.
     */
    private var getDaily = false
    /**
     * Opened by the help row; it is overwritten by "help_url" or "earning_help_url" once a reply
     * is handled.
     */
    private var webUrl = "google.com"
    private var dailyDate = ""
    /**
     * Backing list shared with the adapter; getDailyEarning appends to it, then notifies the
     * adapter.
     */
    private var items = ArrayList<GraphModel>()
    /**
     * Assigned only in setUpPaymentRV, which runs only in daily mode, the same mode whose reply
     * calls notifyDataSetChanged.
     */
    lateinit var adapter: DailyTripPaymentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_detail)

        initViews()
    }

    private fun initViews() {


        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.trip_detail)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        bookingId = intent.getIntExtra("id", 0)
        getDaily = intent.getBooleanExtra("getDaily", false)

        // When offline, no request is sent, so the loading bar stays hidden and the fields keep
        // their layout defaults.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE

            // Daily mode hides the route, location and payment views and reuses the distance row
            // to show the trip count ("trips_taken").
            if (getDaily) {
                supportActionBar?.title = getString(R.string.daily_earnings)
                dailyDate = intent.getStringExtra("date")

                start_trip_ll.visibility = View.GONE
                end_trip_ll.visibility = View.GONE
                trip_iv.visibility = View.GONE
                payment_ll.visibility = View.GONE
                distance_text_tv.text = getString(R.string.trips)

                // The adapter must exist before the request goes out, because getDailyEarning
                // notifies it when the reply arrives.
                setUpPaymentRV()

                date_time_tv.text = dailyDate
                tax_ll.visibility = View.GONE
                tax_view.visibility = View.GONE
                // The driver id is force-unwrapped, so a null id throws here before any request is
                // sent.
                networkController.getDailyEarning(sessionController().driverModel.id!!, dailyDate,
                        Utils.getAuthToken(this))
            } else {
                your_payment_title_tv.visibility = View.GONE
                payment_rv.visibility = View.GONE
                networkController.getTripDetails(sessionController().driverModel.id!!,
                        bookingId, Utils.getAuthToken(this))
            }
        }

        // webUrl is read at click time, so the link reflects the latest reply handled so far.
        help_ll.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("URL", webUrl)
            intent.putExtra("title", getString(R.string.help))
            startActivity(intent)
        }
    }

    private fun setUpPaymentRV() {
        payment_rv.layoutManager = LinearLayoutManager(this)
        payment_rv.addItemDecoration(DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL))
        // The tapped row's trip_id becomes the "id" extra; "getDaily" is not set, so the new
        // screen opens in single-trip mode.
        adapter = DailyTripPaymentAdapter(this, items, object: DailyTripPaymentAdapter.onItemClick {
            override fun onClick(position: Int) {
                val intent = Intent(this@TripDetailActivity, TripDetailActivity::class.java)
                intent.putExtra("id", items[position].trip_id)
                startActivity(intent)
            }
        })
        payment_rv.adapter = adapter
    }

    /**
     * Events posted while the activity is paused are not delivered to it.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    /**
     * Any failed request ends here: the loader is hidden and the server message is shown.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    /**
     * EventBus picks handlers by parameter type, so every JSONObject event posted while resumed
     * lands here. Each amount is prefixed with the currency, e.g. "USD" and fare "12.50" give "USD
     * 12.50". A missing key makes getString throw JSONException.
     */
    @Subscribe
    fun getTripDetails(jsonObject: JSONObject) {
        val currency = jsonObject.getString("currency")
        total_fare_tv.text = "$currency ${jsonObject.getString("fare")}"
        fare_tv.text = "$currency ${jsonObject.getString("fare")}"
        fee_tv.text = "$currency ${jsonObject.getString("miryde_fee")}"
        your_payment_tv.text = "$currency ${jsonObject.getString("earnings")}"
        cash_collected_tv.text = "$currency ${jsonObject.getString("cash_collected")}"
        start_trip_tv.text = jsonObject.getString("start_location_title")
        end_trip_tv.text = jsonObject.getString("end_location_title")

        // The placeholder is shown while the route image loads and stays if loading fails.
        Glide.with(this)
                .load(jsonObject.getString("route_image"))
                .asBitmap()
                .placeholder(R.drawable.flag_placeholder)
                .error(R.drawable.flag_placeholder)
                .into(trip_iv)

        time_tv.text = jsonObject.getString("trip_duration")
        distance_tv.text = jsonObject.getString("trip_distance")

        webUrl = jsonObject.getString("help_url")

        hst_tax_tv.text = jsonObject.getString("hst_tax")
        hst_tax_title_tv.text = jsonObject.getString("hst_title")
        loading_bar.visibility = View.GONE
    }

    /**
     * Receives every String event while resumed and parses the whole body as one JSON object.
     */
    @Subscribe
    fun getDailyEarning(responses: String) {
        val jsonObject = JSONObject(responses)
        val currency = jsonObject.getString("currency")
        total_fare_tv.text = "$currency ${jsonObject.getString("earning")}"
        fare_tv.text = "$currency ${jsonObject.getString("earning")}"
        fee_tv.text = "$currency ${jsonObject.getString("earning")}"
        cash_collected_tv.text = "$currency ${jsonObject.getString("cash_collected")}"

        time_tv.text = jsonObject.getString("time_online")
        distance_tv.text = jsonObject.getString("trips_taken")
        webUrl = jsonObject.getString("earning_help_url")

        // Each trip is mapped to a GraphModel with Gson and tagged with the reply's currency so
        // rows can format amounts, then appended to items.
        val myArray = jsonObject.getJSONArray("trips")
        for (i in 0 until myArray.length()) {
            val model = Gson().fromJson(myArray.getJSONObject(i).toString(),
                    GraphModel::class.java)
            model.currency = currency
            items.add(model)
        }
        adapter.notifyDataSetChanged()

        loading_bar.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finishes directly, and the toolbar up arrow routes here through onSupportNavigateUp.
     */
    override fun onBackPressed() {
        finish()
    }
}
