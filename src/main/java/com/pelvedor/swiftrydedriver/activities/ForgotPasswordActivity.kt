/*
 * Collects an email address and asks the network controller to start a password reset, showing the
 * outcome from event-bus replies. The screen is registered on the default EventBus only between
 * onResume and onPause, so a reply that arrives while paused is not delivered here. The loading
 * bar shows from the request until onError or onResponse hides it.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_forgot_password.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setupToolbar()
        initViews()
    }

    private fun initViews() {
        // Checks run in order: a blank field gets an inline error, then a missing connection gets
        // a dialog, and only then is the request sent. Trimming makes an email of spaces only
        // count as blank.
        forgot_btn.setOnClickListener {

            val email = email_et.text.toString().trim()

            if (email.isEmpty()) {
                email_et.error = getString(R.string.email_is_required)
            } else if (!Utils.isInternetConnected(this@ForgotPasswordActivity)) {
                Utils.infoDialog(this@ForgotPasswordActivity, "",
                        getString(R.string.internet_connection_error), false, false)
            } else {
                loading_bar.visibility = View.VISIBLE
                networkController.forgotPassword(email)
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.forgot_password)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, false)
    }

    @Subscribe
    fun onResponse(value: String) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", value, false, true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Unlike the edit-account screen, back closes this screen even while the loading bar shows.
     */
    override fun onBackPressed() {
        finish()
    }
}
