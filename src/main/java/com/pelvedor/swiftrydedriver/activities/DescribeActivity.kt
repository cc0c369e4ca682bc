/*
 * Lets the driver enter "describe yourself" text and save it to their profile. Saving checks for
 * non-empty input and a connection. It then stores the text in the session's partner model and
 * sends an update. The screen closes without waiting for any reply. A policy link opens
 * WebActivity at a fixed URL.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_describe.*

class DescribeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_describe)
        init()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)
        policy_tv.setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("URL", "google.com")
                putExtra("title", getString(R.string.driver_profile))
            })
        }
        save_btn.setOnClickListener {
            // Trimming makes whitespace-only input count as empty: "   " becomes "" and shows the
            // required-field error.
            val value = about_et.text.toString().trim()
            if (value.isEmpty()) {
                about_et.error = getString(R.string.field_is_required)
            } else {
                // When offline, neither the session nor the server is changed and the screen stays
                // open.
                if (!Utils.isInternetConnected(this)) {
                    Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    // The session copy changes before the request is sent, so it holds the new
                    // text whatever the server returns.
                    sessionController().partnerModel.describe_yourself = value
                    // Sends the field name "describe_yourself" with the text, and throws if the
                    // driver id is null.
                    networkController.updatePartnerDriverProfile(sessionController().driverModel.id!!,
                            "describe_yourself", value, Utils.getAuthToken(this))
                    // Closes at once; the outcome of the update is not awaited here.
                    onBackPressed()
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Only finishes, so Up and Back both close the screen the same way.
    override fun onBackPressed() {
        finish()
    }
}
