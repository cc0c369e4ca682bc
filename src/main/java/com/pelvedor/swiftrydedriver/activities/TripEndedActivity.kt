/*
 * Shows the fare breakdown of a finished trip from the JSON passed in the "response" extra and
 * lets the driver confirm that cash was collected. Confirming sends a cashCollected request. The
 * String event that follows opens MainActivity with a rating prompt and passes on the rider name,
 * riderId and bookingId. Errors arrive as ErrorModel events and are shown in a dialog. The
 * activity listens on EventBus only while it is resumed.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.FareAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GenericModel
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_trip_ended.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class TripEndedActivity : BaseActivity() {

    /**
     * Taken from the "bookingId" extra and sent with the cash-collected request.
     */
    private var bookingId = 0
    /**
     * Taken from the "riderId" extra and only forwarded to MainActivity for the rating prompt.
     */
    private var riderId = 0
    private var jsonObject = JSONObject()
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_ended)
        setupToolbar()
        initViews()
    }

    private fun initViews() {
        // The "next_index" preference is reset to 0 every time this screen is created.
        MyPreference(this).saveIntegerInPrefrence("next_index", 0)
        name = intent.getStringExtra("name")
        riderId = intent.getIntExtra("riderId", 0)
        bookingId = intent.getIntExtra("bookingId", 0)
        // The "response" extra must be JSON with "total_fare" and "fare_details"; otherwise a
        // JSONException is thrown during onCreate.
        jsonObject = JSONObject(intent.getStringExtra("response"))

        fare_rv.layoutManager = LinearLayoutManager(this)
        money_tv.text = jsonObject.getString("total_fare")
        val myArray = jsonObject.getJSONArray("fare_details")
        val list = ArrayList<GenericModel>()
        // Each fare_details entry is converted to a GenericModel with Gson, and the list is built
        // once and handed to FareAdapter.
        for (i in 0 until myArray.length()) {
            list.add(Gson().fromJson(myArray.getJSONObject(i).toString(),
                    GenericModel::class.java))
        }
        fare_rv.adapter = FareAdapter(list)

        cash_collected_btn.setOnClickListener {
            // When offline, a dialog is shown and nothing is sent, so the button can simply be
            // pressed again later.
            if (!Utils.isInternetConnected(this)) {
                Utils.infoDialog(this, "",
                        getString(R.string.internet_connection_error), false, false)
            } else {
                loading_bar.visibility = View.VISIBLE
                // The loader stays visible until cashCollected or onError hides it.
                networkController.cashCollected(bookingId, sessionController().driverModel.id!!, Utils.getAuthToken(this))
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.trip_ended)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, false)
    }

    /**
     * Any String event posted while resumed is treated as a successful cash-collected reply.
     */
    @Subscribe
    fun cashCollected(value: String) {
        loading_bar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.cash_collected), Toast.LENGTH_SHORT).show()
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
        // cleared, and finish() also removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("showRating", true)
        intent.putExtra("name", name)
        intent.putExtra("riderId", riderId)
        intent.putExtra("bookingId", bookingId)
        startActivity(intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
