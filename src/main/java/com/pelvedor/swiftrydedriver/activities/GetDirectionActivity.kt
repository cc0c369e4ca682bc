/*
 * Opens a bottom sheet dialog as soon as the activity is created. Cancelling is turned off, so the
 * sheet stays up until its get-directions button dismisses it and starts MainActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.Button

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R

class GetDirectionActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_direction)
        initViews()
    }

    private fun initViews() {
        setupBottomSheet()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }


    private fun setupBottomSheet() {
        val view = layoutInflater.inflate(R.layout.bottom_get_direction, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        // With cancelling off, back presses and taps outside the sheet do not close it.
        dialog.setCancelable(false)
        dialog.show()

        val yesButton = dialog.findViewById<Button>(R.id.get_directions_btn)

        // The !! throws if the inflated layout has no get_directions_btn. Starting MainActivity
        // does not finish this activity.
        yesButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                val intent=Intent(this@GetDirectionActivity,MainActivity::class.java)
                startActivity(intent)
            }
        })
    }

}
