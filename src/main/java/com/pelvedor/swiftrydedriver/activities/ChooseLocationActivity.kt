/*
 * Shows a vertical list of 20 identical location entries built in code, and tapping any entry
 * opens GetDirectionActivity. The `items` list is handed to the adapter once, then filled in place
 * and announced with `notifyDataSetChanged`. So `setupRV` must attach the adapter before `setData`
 * runs.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.support.v7.widget.LinearLayoutManager

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.ChooseLocationAdapter
import com.pelvedor.swiftrydedriver.models.ChooseLocationModel

import kotlinx.android.synthetic.main.activity_choose_location.*

class ChooseLocationActivity : BaseActivity() {
    private lateinit var mLinearManager: LinearLayoutManager
    // The adapter holds this same list instance, so rows appear only by adding to it and then
    // notifying the adapter.
    private val items: ArrayList<ChooseLocationModel> = ArrayList()
    private lateinit var chooseLocationAdapter: ChooseLocationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before `setupRV` and `setupToolbar`, since both reach views of this layout
        // through the synthetic properties.
        setContentView(R.layout.activity_choose_location)
        setupRV()
        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.choose_a_location).toUpperCase()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    // The toolbar's Up arrow takes the same path as the Back key.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Records this screen with `AppController` on every resume, so the latest visible screen
        // is the one held there.
        AppController.getInstance().currentActivity = this
    }

    private fun setupRV() {
        // Tells the RecyclerView that changes to its content never change its own size.
        location_rv.setHasFixedSize(true)
        mLinearManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        location_rv.layoutManager = mLinearManager
        // The click position is ignored, so every row opens the same screen with no data attached.
        chooseLocationAdapter = ChooseLocationAdapter(this, items, object : ChooseLocationAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                // `startActivities` starts the first intent as the root of a fresh task, so this
                // list is not left beneath the new screen.
                TaskStackBuilder.create(this@ChooseLocationActivity)
                    .addNextIntent(Intent(this@ChooseLocationActivity, GetDirectionActivity::class.java))
                    .startActivities()
            }

        })
        location_rv.adapter = chooseLocationAdapter

        // Runs after the adapter is attached, so the notify at the end of `setData` reaches it.
        setData()
    }

    private fun setData() {
        // Builds 20 entries with the same title, times and distance.
        for (i in 0 until 20) {
            items.add(ChooseLocationModel().also {
                it.title = "MIRYD_YUI_JB"
                it.time1 = "5PM to 4AM"
                it.time2 = "5PM to 4AM"
                it.distance = "2.5KM"
            })
        }
        chooseLocationAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

}
