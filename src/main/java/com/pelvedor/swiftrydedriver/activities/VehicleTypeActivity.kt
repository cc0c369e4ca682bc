/*
 * Offers a fixed choice of three vehicle types in an expandable list, then moves on to the driving
 * licence screen. getData builds the items in memory. setupRV hands them to the adapter and wires
 * listeners that keep one item marked selected, and the continue button starts
 * DrivingLicenseActivity. No server call or event subscription happens here.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.VehicleExpandableAdapter
import com.pelvedor.swiftrydedriver.models.*
import kotlinx.android.synthetic.main.activity_vehicle_type.*

class VehicleTypeActivity : BaseActivity() {
    // Holds the three types from getData; the group click listener changes their selected flags.
    private var items = ArrayList<VehicleTypeModel>()
    private lateinit var adapter: VehicleExpandableAdapter
    // Position of the group that is open now, or -1 before any group has been opened.
    var lastExpandedPosition = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_type)
        // getData runs before setupRV so the list is already filled when the adapter is built.
        getData()
        setupRV()
        initViews()
        setupToolbar()

    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.select_vehicle_type)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    private fun initViews() {

        continue_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Starts the next screen with no extras and without finishing, so this screen
                // stays on the back stack.
                val intent = Intent(this@VehicleTypeActivity, DrivingLicenseActivity::class.java)
                startActivity(intent)

            }
        })

    }

    private fun setupRV() {

        adapter = VehicleExpandableAdapter(this, items)
        expandable_lv.setAdapter(adapter)
        expandable_lv.setGroupIndicator(null);
        // keep only one group expanded at a time
        expandable_lv.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {
                // For example, with group 0 open, expanding group 2 collapses group 0 and sets
                // lastExpandedPosition to 2; expanding the same group again collapses nothing.
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    expandable_lv.collapseGroup(lastExpandedPosition)
                }
                lastExpandedPosition = groupPosition;
            }
        })

        expandable_lv.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(p0: ExpandableListView?, p1: View?, position: Int, p3: Long): Boolean {
                // Clears every flag and then sets the clicked one, so exactly one item is
                // selected; notifyDataSetChanged then redraws the rows with the new flags.
                for (i in 0 until items.size) {
                    items[i].setSelected(false)
                }
                items[position].setSelected(true)
                adapter.notifyDataSetChanged()
                // Returning false leaves the click unconsumed, so the list still expands or
                // collapses the group as usual.
                return false
            }

        })

    }

    private fun getData() {
        // Each type gets a selected and an unselected icon, a title, a description and capacity
        // text; Go starts selected, so one item is marked before any click.
        val mini = VehicleTypeModel()
        mini.setCarIconSelected(R.drawable.mini_selected)
        mini.setCarIconUnSelected(R.drawable.mini_unselected)
        mini.setTitle("SwiftRyde Mini")
        mini.setDescription("lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum")
        mini.setSelected(false)
        mini.setMax("4 MAX persons")
        items.add(mini)

        val go = VehicleTypeModel()
        go.setCarIconSelected(R.drawable.go_selected)
        go.setCarIconUnSelected(R.drawable.go_unselected)
        go.setTitle("SwiftRyde Go")
        go.setDescription("lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum")
        go.setSelected(true)
        go.setMax("4 MAX persons")
        items.add(go)

        val bussiness = VehicleTypeModel()
        bussiness.setCarIconSelected(R.drawable.bussiness_selected)
        bussiness.setCarIconUnSelected(R.drawable.bussiness_unselected)
        bussiness.setTitle("SwiftRyde Business")
        bussiness.setDescription("lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum")
        bussiness.setSelected(false)
        bussiness.setMax("4 MAX persons")
        items.add(bussiness)

    }

}
