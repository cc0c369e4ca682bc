/*
 * Fetches the signed-in driver's waybill and shows it as two lists of title/value rows, one for
 * trip details and one for driver details. Each onResume registers with the default EventBus,
 * checks connectivity and asks networkController.getWayBills for the driver id with the auth
 * token. The reply comes back as a bus event: an ErrorModel reaches onError, which shows a dialog,
 * and a JSONObject reaches onResponse, which flattens the two detail objects into GenericModel
 * rows for WaybillAdapter. onPause unregisters, so events posted while the screen is paused are
 * not delivered here.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.WaybillAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GenericModel
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_waybill.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class WaybillActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waybill)

        init()
    }

    private fun init() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.waybill)

        trip_rv.layoutManager = LinearLayoutManager(this)
        driver_rv.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Pairs with the register call in onResume; EventBus rejects registering the same subscriber
     * twice, so every resume must be matched by this unregister.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        EventBus.getDefault().register(this)

        // Without a connection only the dialog is shown; the loading bar stays hidden and the
        // lists keep whatever they showed before.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            // Stays visible until onError or onResponse hides it.
            loading_bar.visibility = View.VISIBLE
            // The !! throws if the session's driver model has no id.
            networkController.getWayBills(sessionController().driverModel.id!!, Utils.getAuthToken(this))
        }
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    /**
     * Receives any JSONObject posted on the default bus while resumed; getJSONObject throws
     * JSONException if "trip_details" or "driver_details" is missing or not an object.
     */
    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE

        var key: String
        var value: String

        // Each key/value pair of the detail objects becomes one title/value row
        val tripObject = jsonObject.getJSONObject("trip_details")
        val tripKeys = tripObject.keys()
        var tripModel: GenericModel
        val tripModelArrayList = ArrayList<GenericModel>()
        while (tripKeys.hasNext()) {
            tripModel = GenericModel()
            key = tripKeys.next()
            // getString also converts non-string values, so {"fare": 12} becomes a row titled
            // "fare" with value "12".
            value = if (tripObject.has(key)) tripObject.getString(key) else ""
            tripModel.title = key
            tripModel.value = value
            tripModelArrayList.add(tripModel)
        }

        val driverObject = jsonObject.getJSONObject("driver_details")
        val driverKeys = driverObject.keys()
        var driverModel: GenericModel
        val driverModelArrayList = ArrayList<GenericModel>()
        while (driverKeys.hasNext()) {
            driverModel = GenericModel()
            key = driverKeys.next()
            value = if (driverObject.has(key)) driverObject.getString(key) else ""
            driverModel.title = key
            driverModel.value = value
            driverModelArrayList.add(driverModel)
        }

        // Example: {"trip_details":{}, "driver_details":{}} yields two empty lists, so only the
        // no-data panel shows.
        if (tripModelArrayList.size <= 0 && driverModelArrayList.size <= 0) {
            no_data_rl.visibility = View.VISIBLE
            trip_rv.visibility = View.GONE
            driver_rv.visibility = View.GONE
        } else {
            no_data_rl.visibility = View.GONE

            // A section's header and list are only switched visible when it has rows; an empty
            // section keeps its existing visibility but still gets an adapter with no rows.
            if (tripModelArrayList.size > 0) {
                trip_tv.visibility = View.VISIBLE
                trip_rv.visibility = View.VISIBLE
            }
            trip_rv.adapter = WaybillAdapter(tripModelArrayList)

            if (driverModelArrayList.size > 0) {
                driver_tv.visibility = View.VISIBLE
                driver_rv.visibility = View.VISIBLE
            }
            driver_rv.adapter = WaybillAdapter(driverModelArrayList)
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
