/*
 * Loads the driver's confirmation statistics each time the screen resumes and fills the views from
 * a JSON reply. The reply arrives through the default EventBus. Registration happens in `onResume`
 * and is undone in `onPause`, so only the visible screen receives `ErrorModel` and `JSONObject`
 * events. `webUrl` starts as "google.com" and is replaced by the reply's tracking URL.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_confirmation_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class ConfirmationDetailActivity : BaseActivity() {
    /**
     * Read when the promotions row is tapped, so a tap before the reply arrives uses the starting
     * value.
     */
    private var webUrl = "google.com"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation_detail)
        setupToolbar()
        initViews()
    }

    private fun initViews() {
        tracking_promotions_ll.setOnClickListener {
            // The lambda reads `webUrl` at tap time, not when the listener is set.
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("URL", webUrl)
                putExtra("title", getString(R.string.tracking_promotions))
            })
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.confirmation_details)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in `onResume`. EventBus throws if an object that is already
        // registered registers again, so each resume needs a matching pause.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        EventBus.getDefault().register(this)
        // When offline, only the dialog shows, no request is sent and the loading bar stays
        // hidden.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            // Stays visible until `onError` or `onResponse` hides it.
            loading_bar.visibility = View.VISIBLE
            // Throws if the driver id is null. The result comes back through one of the two
            // subscriber methods below, not as a return value.
            networkController.getConfirmationDetails(sessionController().driverModel.id!!, Utils.getAuthToken(this))
        }
    }

    /**
     * Receives any `ErrorModel` posted on the default bus while this screen is registered.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    /**
     * Receives every `JSONObject` posted on the default bus while registered. A missing key makes
     * `getString` throw before the loading bar is hidden.
     */
    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        confirm_description_tv.text = jsonObject.getString("confirmation_rate_description")
        // For example, a rate of "87" is shown as "87%".
        current_confirmation_rate_tv.text = jsonObject.getString("confirmation_rate") + "%"
        confirmed_trips_tv.text = jsonObject.getString("confrimed_trips")
        trips_request_tv.text = jsonObject.getString("trip_requests")
        webUrl = jsonObject.getString("tracking_promotion_url")
        loading_bar.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

}
