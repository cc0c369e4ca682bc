/*
 * The field shows the driver's stored mobile number with the dial code removed. The country read
 * back from the country table supplies the code label, the flag image and the input hint. On
 * update, the trimmed digits are joined to the shown code and sent through the network controller.
 * The combined number waits in phoneNumber until a reply comes back. Replies arrive on the default
 * EventBus only while the screen is resumed. An ErrorModel shows its message. A String reply saves
 * phoneNumber into the session driver model and the local database, then hands off to phone
 * verification.
 */
package com.pelvedor.swiftrydedriver.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_update_phone.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Screen for changing the driver's phone; on success it stores the full number and opens phone
 * verification.
 */
class UpdatePhoneActivity : BaseActivity() {

    /**
     * This is the request code checked in onActivityResult. The country views refresh only for
     * this code with RESULT_OK.
     */
    private val countryChooser = 1
    /**
     * This holds the stored number at start and the full code plus digits after a tap. onResponse
     * saves whatever it holds when the reply arrives.
     */
    var phoneNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_phone)
        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.edit_phone)

        val countryList = Utils.getCountryList(this)
        val database = AppDatabase.getDatabase(this)
        database.countryDao().getCountry()
        // insert the default country (entry 159 of the country list)
        val country = countryList[159]
        // This is written before updateCountryDataAndViews runs, so that method reads this country
        // back from the table.
        database.countryDao().insert(country)

        // The !! throws if the session driver has no mobile number.
        phoneNumber = sessionController().driverModel.mobile!!.trim()
        // The field holds the digits after the dial code, which update puts back in front.
        mobile_et.setText(phoneNumber.removePrefix(country.dial_code))
        updateCountryDataAndViews()

        update_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var phone_number: String = mobile_et.text.toString()
                phone_number = phone_number.trim()
                if (phone_number.isEmpty()) {
                    mobile_et.error = getString(R.string.field_is_required)
                } else {
                    if (Utils.isInternetConnected(this@UpdatePhoneActivity)) {
                        // The label text goes in front of the digits: a label of "+1" with digits
                        // "5551234" gives "+15551234".
                        phoneNumber = code_tv.text.toString().trim() + phone_number
                        loading_bar.visibility = View.VISIBLE
                        networkController.updatePhone(
                            sessionController().driverModel.id!!,
                            phoneNumber,
                            Utils.getAuthToken(this@UpdatePhoneActivity)
                        )
                    } else {
                        Utils.infoDialog(
                            this@UpdatePhoneActivity,
                            "",
                            getString(R.string.internet_connection_error),
                            false,
                            false
                        )
                    }

                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == countryChooser) {
            if (resultCode == Activity.RESULT_OK) {
                // The views are re-read from the country table, so the returned Intent data is not
                // used.
                updateCountryDataAndViews()
            }
        }

    }

    private fun updateCountryDataAndViews() {
        val country = AppDatabase.getDatabase(this).countryDao().getCountry()
        code_tv.text = country.dial_code
        // Glide shows the placeholder both while the flag loads and if loading fails.
        Glide.with(this).load(country.flag)
            .asBitmap()
            .placeholder(R.drawable.flag_placeholder)
            .error(R.drawable.flag_placeholder)
            .into(flag_iv)
        // The hint format is chosen from the country code, not from the dial code.
        mobile_et.hint = Utils.getPhoneHintFormat(country.country_code)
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
        Utils.infoDialog(this@UpdatePhoneActivity, "", model.message, false, false)
    }

    @Subscribe
    fun onResponse(message: String) {
        loading_bar.visibility = View.GONE
        // The reply string itself is ignored. The saved number is the one built when update was
        // tapped.
        sessionController().driverModel.mobile = phoneNumber
        AppDatabase.getDatabase(this@UpdatePhoneActivity).driverDao()
            .insertOrReplaceUser(sessionController().driverModel)
        val intent = Intent(this@UpdatePhoneActivity, VerifyPhoneActivity::class.java)
        startActivity(intent)
        // onBackPressed is overridden to finish, so this screen closes once verification starts
        // and is not returned to.
        onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * This replaces the default back handling with a plain finish, which onResponse also relies
     * on.
     */
    override fun onBackPressed() {
        finish()
    }
}
