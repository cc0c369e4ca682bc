/*
 * Shows a boost's details in a bottom sheet that opens fully expanded, and registers itself with
 * AppController as the current activity whenever it resumes.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.LinearLayout

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R

class BoostDetailActivity : BaseActivity() {

    private lateinit var sheet: BottomSheetBehavior<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boost_detail)
        initViews()
    }

    private fun initViews() {
        setupBottomSheet()
    }

    private fun setupBottomSheet() {

        // The layout's bottom_layout_boost_detail view must have a BottomSheetBehavior attached,
        // or from() throws IllegalArgumentException.
        sheet = BottomSheetBehavior.from<View>(findViewById<LinearLayout>(R.id.bottom_layout_boost_detail)).also {
            it.setState(BottomSheetBehavior.STATE_EXPANDED)
            // The peek height, in pixels, is the height the sheet keeps when the user collapses
            // it.
            it.setPeekHeight(100)
        }
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }
}
