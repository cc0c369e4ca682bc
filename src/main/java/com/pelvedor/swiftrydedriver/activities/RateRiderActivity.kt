/*
 * Shows a map behind a bottom sheet that holds a rating bar and a completion button, for rating a
 * rider. onCreate inflates the layout and calls initViews, which requests the map asynchronously
 * and then sets up the sheet. onMapReady runs later, once the map exists, and centres it with a
 * marker. The sheet is kept open: it starts expanded, cannot be hidden, and any drag is turned
 * back into the expanded state. The completion button is shown only while the rating is above
 * zero.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_rate_rider.*

class RateRiderActivity : BaseActivity(), OnMapReadyCallback {

    // Assigned in setupBottomSheet and read again inside its state callback, so it must be set
    // before that callback can run.
    private lateinit var sheet: BottomSheetBehavior<View>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_rider)

        initViews()
    }

    private fun initViews() {
        (fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync(this)

        setupBottomSheet()
    }

    private fun setupBottomSheet() {
        sheet = BottomSheetBehavior.from(bottom_layout_rate_rider)
        // A one-pixel peek height means a collapsed sheet would show almost nothing. Together with
        // the two lines below, this keeps the sheet fully open.
        sheet.peekHeight = 1
        sheet.isHideable = false
        sheet.state = BottomSheetBehavior.STATE_EXPANDED

        sheet.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Keep the sheet expanded when the user tries to drag it
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    sheet.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        complete_rating_btn.setOnClickListener {

        }
        // A rating of 3.5 shows the button. A cleared bar at 0 hides it with GONE, so it takes no
        // layout space.
        rating_bar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (rating > 0)
                complete_rating_btn.visibility = View.VISIBLE
            else
                complete_rating_btn.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on creation, so returning to this screen marks it current
        // again.
        AppController.getInstance().currentActivity = this
    }

    override fun onMapReady(map: GoogleMap) {
        // Add a marker in Sydney, Australia,
        // and move the map's camera to the same location.
        val sydney = LatLng(-33.867, 151.206)

        map.isMyLocationEnabled = true

        // Moves the camera instantly, with no animation, at zoom level 13.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 13f))

        map.addMarker(MarkerOptions()
                .title("Sydney")
                .snippet("The most populous city in Australia.")
                .position(sydney))
    }
}
