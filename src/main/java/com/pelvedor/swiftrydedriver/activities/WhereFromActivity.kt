/*
 * Lets the driver edit the area stored in partnerModel.partnerArea. The field starts with the
 * stored value. Saving sends the trimmed text to the server under the "area" field, updates the
 * session copy, and closes the screen.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_where_from.*

class WhereFromActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_where_from)
        init()
    }
    override fun onResume() {
        super.onResume()
        // Registers this screen as the app's current activity each time it returns to the front.
        AppController.getInstance().currentActivity=this
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)
        location_et.setText(sessionController().partnerModel.partnerArea)
        // Places the cursor after the prefilled text.
        location_et.setSelection(location_et.text.toString().length)
        policy_tv.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            // Opens a fixed URL rather than one supplied by the server.
            intent.putExtra("URL", "google.com")
            intent.putExtra("title", getString(R.string.driver_profile))
            startActivity(intent)
        }
        save_btn.setOnClickListener {
           // Trimmed first, so whitespace-only input counts as empty and shows the required-field
           // error.
           val location = location_et.text.toString().trim()
           if (location.isEmpty()){
               location_et.error = getString(R.string.field_is_required)
           }else{
               when {
                   // When offline, shows a dialog and keeps the screen open with the edit intact.
                   !Utils.isInternetConnected(this) ->
                       Utils.infoDialog(this,"",getString(R.string.internet_connection_error),false,false)
                   else -> {
                       networkController.updatePartnerDriverProfile(sessionController().driverModel.id!!,"area",location,Utils.getAuthToken(this))
                       // Set right after the request is issued, without this screen reading any
                       // reply, so the local area changes even if the server rejects it.
                       sessionController().partnerModel.partnerArea=location
                       onBackPressed()
                   }
               }
           }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Closes this screen only. The toolbar up arrow also reaches this through
        // onSupportNavigateUp.
        finish()
    }
}
