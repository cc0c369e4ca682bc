/*
 * Shows the share-my-trip screen, which here only sets up a toolbar with an up arrow and the
 * share_my_trip title. It registers itself with AppController as the current activity each time it
 * resumes. The up arrow and back both simply finish it.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R

class ShareTripActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_trip)
        init()
    }

    private fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)

        }
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.share_my_trip)

        }
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this@ShareTripActivity)
    }

    /**
     * The up arrow goes through onBackPressed, so both close this screen the same way with a plain
     * finish.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onBackPressed() {
        finish()
    }
}
