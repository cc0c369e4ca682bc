/*
 * Phone-number entry screen. It fills the dial code, flag image and number hint from the country
 * stored in the local database, and opens CountryCodeActivity so the user can change it. When that
 * screen returns RESULT_OK, the views are reloaded from the database. The number passed in the
 * "number" extra is prefilled. Server replies arrive as EventBus events, which this screen
 * receives only between onResume and onPause; an error hides the loading bar and shows a dialog.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.activity_mobile.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class MobileActivity : BaseActivity() {

    private val countryChooser = 1
    private var number = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile)

        getdataFromIntent()
        init()
    }

    private fun init() {
        Utils.backButtonAnimationLtR(back_iv, this)
        // If the extra is absent, getStringExtra returns null and the field is shown empty.
        mobile_et.setText(intent.getStringExtra("number"))
        updateCountryDataAndViews()

        back_iv.setOnClickListener { onBackPressed() }

        next_iv.setOnClickListener {
            number = mobile_et.text.toString().trim()
        }

        code_ll.setOnClickListener {
            val intent = Intent(this, CountryCodeActivity::class.java)
            startActivityForResult(intent, countryChooser)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result Intent is not read; the chosen country is loaded back from the database
        // instead.
        if (requestCode == countryChooser && resultCode == android.app.Activity.RESULT_OK)
            updateCountryDataAndViews()
    }

    private fun updateCountryDataAndViews() {
        // This reads the database on the calling thread, which is the UI thread here.
        // Nothing is shown until a country has been picked (the table is empty before).
        val country = AppDatabase.getDatabase(this).countryDao().getCountry() ?: return
        code_tv.text = country.dial_code
        Glide
                .with(this)
                .load(country.flag).asBitmap()
                .placeholder(R.drawable.flag_placeholder)
                .error(R.drawable.flag_placeholder)
                .into(flag_iv)

        // The hint comes from the country's code, not its dial code.
        mobile_et.hint = Utils.getPhoneHintFormat(country.country_code)
    }

    private fun getdataFromIntent() {

    }

    override fun onBackPressed() {
        // Any animation still running on the arrow is cancelled first so the reverse animation
        // starts from a clean state.
        back_iv.clearAnimation()
        Utils.backButtonAnimationRtL(back_iv, this)
        // Let the back animation play before leaving the screen
        Handler().postDelayed(
                { super.onBackPressed() },
                300
        )
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, false)
    }

    @Subscribe
    fun onGetData(model: JSONObject) {
        loading_bar.visibility = View.GONE
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        // Registration lasts only while the screen is in the foreground, so events posted while it
        // is paused are not delivered to these handlers.
        EventBus.getDefault().register(this)
    }

}
