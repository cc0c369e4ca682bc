/*
 * Lets the driver change their email address. The field starts with the email from the session's
 * driver model. The update button checks the trimmed text and, when online, shows the loading bar
 * and asks the network controller to send the change. Results arrive on the default EventBus,
 * which this screen listens to only between onResume and onPause. An ErrorModel hides the bar and
 * shows its message, while a String result becomes the new email in the session model and is saved
 * to the local database before a dialog tells the driver to check for verification.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_update_email.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UpdateEmailActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_email)
        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.edit_email)
        // The !! throws if the session driver has no email, so the screen needs a loaded driver
        // profile before it opens.
        val email = sessionController().driverModel.email!!
        email_et.setText(email)
        update_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var email = email_et.text.toString()
                email = email.trim()
                if (email.isNotEmpty() && Utils.isValidEmail(email)) {
                    if (Utils.isInternetConnected(this@UpdateEmailActivity)) {
                        loading_bar.visibility = View.VISIBLE
                        networkController.updateEmail(sessionController().driverModel.id!!, email, Utils.getAuthToken(this@UpdateEmailActivity))
                    } else {
                        Utils.infoDialog(
                            this@UpdateEmailActivity,
                            "",
                            getString(R.string.internet_connection_error),
                            false, false
                        )
                    }

                } else {
                    email_et.error = getString(R.string.enter_correct_email)
                }
            }

        })

    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Registering here and unregistering in onPause means replies that arrive while the screen
        // is paused are not delivered to it.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, false)
    }

    @Subscribe
    fun onResponse(email: String) {
        loading_bar.visibility = View.GONE
        sessionController().driverModel.email = email
        AppDatabase.getDatabase(this).driverDao().insertOrReplaceUser(sessionController().driverModel)
        Utils.infoDialog(this, "", getString(R.string.check_email_for_verification), false, true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back and the toolbar up button both just finish this screen.
     */
    override fun onBackPressed() {
        finish()
    }

}
