/*
 * Static screen that loads no data. Its two rows each open an information dialog that explains
 * what that row means. The toolbar's Up arrow and the Back key both close it.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_daily_payments.*

class DailyPaymentsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_payments)
        initViews()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen with `AppController` on every resume.
        AppController.getInstance().currentActivity = this
    }

    private fun initViews() {
        // Tapping the time-online row opens a dialog titled with the row's name and its
        // explanation.
        time_online_ll.setOnClickListener {
            Utils.infoDialog(this@DailyPaymentsActivity, getString(R.string.time_online),
                    getString(R.string.time_reflect), false, false)
        }
        // Same pattern as the row above, with text explaining the trip count.
        trips_rl.setOnClickListener {
            Utils.infoDialog(this@DailyPaymentsActivity, getString(R.string.trips),
                    getString(R.string.number_of_all_trips), false, false)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.daily_payments)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Routes Up through `onBackPressed`, so both ways out take one path.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

}
