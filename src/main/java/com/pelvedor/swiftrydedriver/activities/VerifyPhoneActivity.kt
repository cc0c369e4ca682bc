/*
 * Lets the driver confirm the phone number by typing a code, or ask for a new code. Both actions
 * call networkController with the session driver's data and show the loading bar. Replies come
 * back over EventBus while the activity is resumed: an ErrorModel goes to onError and a String to
 * onResponse. Each handler hides the bar and shows a dialog.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_verify_phone.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VerifyPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_phone)
        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.edit_account)

        // Appends the session mobile number to the label's layout text each time onCreate runs.
        number_tv.text = number_tv.text.toString() + " " + sessionController().driverModel.mobile
        click_here_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                loading_bar.visibility = View.VISIBLE
                // Asks for a new code for the stored mobile number; the bar stays visible until an
                // EventBus reply hides it.
                networkController.resendMobileVerification(sessionController().driverModel.mobile!!, Utils.getAuthToken(this@VerifyPhoneActivity))
            }
        })
        verify_code_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val code = code_et.text.toString().trim()
                // The input is trimmed first, so input made only of spaces counts as empty; it
                // sets an error on the field and sends no request.
                if (code.length == 0) {
                    code_et.setError(getString(R.string.field_is_required))
                } else {
                    // The server checks the code: it is sent to the phone, never to the app.
                    if (!Utils.isInternetConnected(this@VerifyPhoneActivity)) {
                        Utils.infoDialog(this@VerifyPhoneActivity, "", getString(R.string.internet_connection_error), false, false)
                    } else {
                        loading_bar.visibility = View.VISIBLE
                        networkController.verifyPhone(sessionController().driverModel.id!!, code, Utils.getAuthToken(this@VerifyPhoneActivity))
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this@VerifyPhoneActivity)

    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this@VerifyPhoneActivity)
        EventBus.getDefault().register(this@VerifyPhoneActivity)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        // Any code other than 0 or 1 only hides the loading bar and shows nothing.
        if (model.code == 0) {
            Utils.infoDialog(this, "", model.message, false, false)
        } else if (model.code == 1) {
            // code 1: a new verification code was sent to the phone
            Utils.infoDialog(this, "", getString(R.string.code_sent_success), false, false)
        }
    }

    @Subscribe
    fun onResponse(message: String) {
        loading_bar.visibility = View.GONE
        // The String event carries the server's message, which is shown unchanged.
        Utils.infoDialog(this, "", message, false, true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Back always just finishes, even while a request is pending.
        finish()
    }

}
