package com.pelvedor.swiftrydedriver.fragment

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.controllers.NetworkController
import com.pelvedor.swiftrydedriver.controllers.SessionController
import com.pelvedor.swiftrydedriver.utils.Responses
import com.pelvedor.swiftrydedriver.utils.Utils

/**
 * Bottom sheet of SetDestinationActivity where the driver picks when to arrive at the destination.
 * Tapping the time opens Utils.tripTimePickerDialog; the chosen range (e.g. "05:35 PM - 05:50 PM")
 * is stored as the session destination's arrival_time and the sheet closes.
 */
class BottomSetDestinationFragment : BottomSheetDialogFragment() {

    private lateinit var initView: View

    // tripTimePickerDialog hands the picked range to every Responses registered with
    // NetworkController; this one is registered only while the sheet's view exists.
    private val responses = object : Responses() {
        override fun getTime(timeRange: String) {
            val sessionController = SessionController.getInstance()
            val savedPlacesModel = sessionController.savedPlacesModel
            // Setting the model back goes through the session's setter, not only through the
            // object it returned.
            savedPlacesModel.arrival_time = timeRange
            sessionController.savedPlacesModel = savedPlacesModel
            // The sheet closes as soon as a range is picked; onDestroyView then unregisters this
            // listener.
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initView = inflater.inflate(R.layout.bottom_set_destination, container, false)
        val timeTV = initView.findViewById<TextView>(R.id.time_tv)
        // Shows the time already chosen for this destination; empty shows the hint.
        timeTV.text = SessionController.getInstance().savedPlacesModel.arrival_time
        timeTV.setOnClickListener {
            // activity!! throws if the sheet is detached; clicks only arrive while its view is
            // shown.
            Utils.tripTimePickerDialog(activity!!, timeTV)
        }
        NetworkController.getInstance().responses.add(responses)
        return initView
    }

    override fun onDestroyView() {
        // Removing it here keeps a later pick from reaching a sheet whose view is gone.
        NetworkController.getInstance().responses.remove(responses)
        super.onDestroyView()
    }
}
