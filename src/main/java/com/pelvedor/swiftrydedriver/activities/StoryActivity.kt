/*
 * Lets the driver enter a favourite story and save it to their partner profile. Save accepts only
 * non-blank text, and only when a connection is available. It then updates the session copy, sends
 * the value to the server and closes the screen. A policy link opens a web page in WebActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils

class StoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story)
        init()
    }

    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)
        // The web screen gets its page address and toolbar title through the "URL" and "title"
        // extras.
        findViewById<TextView>(R.id.policy_tv).setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("URL", "google.com")
            intent.putExtra("title", getString(R.string.driver_profile))
            startActivity(intent)
        }
        findViewById<Button>(R.id.save_btn).setOnClickListener {
            // The text is trimmed, so input of only spaces counts as empty and gets the
            // required-field error instead of being saved.
            val story = findViewById<TextInputEditText>(R.id.value_et).text.toString().trim()
            if (story.isEmpty()) {
                findViewById<TextInputEditText>(R.id.value_et)
                    .error = getString(R.string.field_is_required)
            } else {
                if (!Utils.isInternetConnected(this)) {
                    Utils.infoDialog(
                        this,
                        "",
                        getString(R.string.internet_connection_error),
                        false,
                        false
                    )
                } else {
                    // The story is stored in the session's partner model and also sent to the
                    // server under the field key "favourite_story".
                    sessionController().partnerModel.favourite_story = story
                    // The `!!` throws if the session's driver model has no id.
                    networkController.updatePartnerDriverProfile(
                        sessionController().driverModel.id!!,
                        "favourite_story",
                        story,
                        Utils.getAuthToken(this)
                    )
                    // Save, the toolbar Up arrow and the system back key all end in finish().
                    onBackPressed()
                }
            }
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
