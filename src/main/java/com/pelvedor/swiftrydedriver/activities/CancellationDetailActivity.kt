/*
 * Shows the driver's cancellation rate and its description, fetched from the server, and opens a
 * tracking promotions page in WebActivity. Each onResume registers on the EventBus and requests
 * the details for the logged-in driver's id with the auth token. The reply arrives either as a
 * JSONObject in onResponse or as an ErrorModel in onError. The registration is dropped in onPause,
 * so only a visible screen receives these events. webUrl starts from a default and is replaced by
 * the server's tracking_promotion_url.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_cancellation_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class CancellationDetailActivity : BaseActivity() {
    /**
     * This default is opened when the row is tapped before a response has arrived.
     */
    private var webUrl = "google.com"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancellation_detail)
        setupToolbar()
        initViews()
    }

    private fun initViews() {
        tracking_promotions_ll.setOnClickListener {
            startActivity(Intent(this@CancellationDetailActivity, WebActivity::class.java).apply {
                putExtra("URL", webUrl)
                putExtra("title", getString(R.string.tracking_promotions))
            })
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.cancellation_details)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Registering before the request is sent lets the posted reply reach this screen.
        EventBus.getDefault().register(this)
        // When offline, only a dialog is shown: no request is sent and the loading bar stays
        // hidden.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(
                this, "", getString(R.string.internet_connection_error),
                false, true
            )
        } else {
            loading_bar.visibility = View.VISIBLE
            networkController.getCancellationDetails(
                sessionController().getDriverModel().id!!,
                Utils.getAuthToken(this)
            )

        }
    }


    /**
     * This subscriber uses the default posting thread mode and touches views, so the error has to
     * be posted on the main thread.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(
            this,
            "",
            model.message,
            false,
            true
        )
    }

    /**
     * This subscriber receives any JSONObject posted on the bus while the screen is registered,
     * and it updates views on the posting thread.
     */
    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        // getString throws a JSONException if a key is missing. A rate of "12" is shown as "12%".
        current_cancel_rate_tv.text = "${jsonObject.getString("cancellation_rate")}%"
        cancel_description_tv.text = jsonObject.getString("cancellation_rate_description")
        // Later taps on the tracking promotions row open this server-supplied URL.
        webUrl = jsonObject.getString("tracking_promotion_url")
        loading_bar.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
