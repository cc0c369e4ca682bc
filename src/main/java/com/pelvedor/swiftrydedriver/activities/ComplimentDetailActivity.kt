/*
 * Shows one compliment that arrives as a parcelable `ComplementsModel` under the intent extra
 * "complement". Its image loads through Glide with a fallback drawable. Its received count either
 * switches the view to a "not yet" message or shows the number.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ComplementsModel
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.activity_compliment_detail.*

class ComplimentDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compliment_detail)
        init()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.compliment)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        intent.let {
            // Assigning to a non-null type makes this throw if the extra is missing, so callers
            // must always pass "complement".
            val data: ComplementsModel = it.getParcelableExtra<ComplementsModel>("complement")
            // The compliments drawable shows while the image loads and stays if the load fails.
            Glide.with(this)
                    .load(data.image)
                    .asBitmap()
                    .placeholder(R.drawable.compliments)
                    .error(R.drawable.compliments)
                    .into(icon)
            // Throws if `total_received` is null. A count of 0 shows only `not_yet_tv`, while a
            // count of 3 hides it and shows `received_ll` with "3".
            if (data.total_received!! == 0) {
                not_yet_tv.visibility = View.VISIBLE
                received_ll.visibility = View.GONE
            } else {
                not_yet_tv.visibility = View.GONE
                received_ll.visibility = View.VISIBLE
            }
            detail_title_tv.text = data.compliment_title
            received_tv.text = data.total_received!!.toString()
            detail_tv.text = data.compliment_description
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Only finishes, so Back and Up both just close this screen.
    override fun onBackPressed() {
        finish()
    }
}
