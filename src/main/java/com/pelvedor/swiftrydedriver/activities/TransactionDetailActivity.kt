/*
 * Shows the details of one balance transaction, which the caller passes as JSON in the intent. The
 * "cash" flag picks between two layouts. Cash entries hide the trip section and show
 * cash_collected. Other entries show the trip section, the go amount and the request date. Tapping
 * the trip-details row opens TripDetailActivity for the transaction's booking.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.BalanceModel
import com.google.gson.Gson

class TransactionDetailActivity : BaseActivity() {

    /**
     * These defaults only last until initViews replaces them with values from the intent extras.
     */
    private var model = BalanceModel()
    private var fromCash = true
    private var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_detail)
        initViews()
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, so AppController's current-activity reference points to this
        // screen while it is in front.
        AppController.getInstance().setCurrentActivity(this)
    }

    private fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.transaction_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        model =
            Gson().fromJson(intent.getStringExtra("object"), BalanceModel::class.java)
        // If the "cash" extra is missing, the value defaults to true, so the cash layout is shown.
        fromCash = intent.getBooleanExtra("cash", true)
        type = intent.getStringExtra("type")

        findViewById<TextView>(R.id.cash_tv).text = type
        findViewById<TextView>(R.id.status_tv).text = model.status
        findViewById<TextView>(R.id.date_tv).text = model.posted_date
        // The amount is the currency joined straight to the value. For example, currency "$" and
        // cash_collected "12.50" give "$12.50", with no space or number formatting.
        if (fromCash) {
            findViewById<LinearLayout>(R.id.trip_ll).visibility = View.GONE
            findViewById<TextView>(R.id.amount_tv).text =
                model.currency + model.cash_collected
        } else {
            findViewById<LinearLayout>(R.id.trip_ll).visibility = View.VISIBLE
            findViewById<TextView>(R.id.amount_tv).text =
                model.currency + model.go
            findViewById<TextView>(R.id.trip_request_tv).text = model.requested_date
        }
        // The listener is attached in both branches and passes booking_id as the "id" extra.
        findViewById<LinearLayout>(R.id.trip_details_ll).setOnClickListener {

            val intent = Intent(this, TripDetailActivity::class.java)
            intent.putExtra("id", model.booking_id)
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Closes the screen directly, and the toolbar Up arrow also ends here.
     */
    override fun onBackPressed() {
        finish()
    }
}
