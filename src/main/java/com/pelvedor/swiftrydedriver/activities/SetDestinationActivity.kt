/*
 * Lets a driver set, view or remove a travel destination and shows how many destinations remain
 * out of the total. Network results arrive as EventBus events, and each subscriber is picked by
 * the event's type: String for counts, JSONObject for online status, JSONArray for removal,
 * ErrorModel for errors. Registration in onResume and unregistration in onPause mean events are
 * only handled while the screen is in the foreground. A destination chosen in AddPlaceActivity
 * comes back through onActivityResult and is copied into the session so getDestination can restore
 * the layout later.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.fragment.BottomSetDestinationFragment
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.SavedPlacesModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_set_destination.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

class SetDestinationActivity : BaseActivity() {

    /**
     * Place last returned by AddPlaceActivity; the same object is also stored in the session.
     */
    private var savedPlacesModel: SavedPlacesModel = SavedPlacesModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_destination)
        initViews()
        setupToolbar()
    }

    private fun initBottom() {
        val bottomSheetDilogFragment = BottomSetDestinationFragment()
        bottomSheetDilogFragment.show(supportFragmentManager, "")
    }

    private fun initViews() {
        getDestination()
        time_ll.setOnClickListener {
            val savedPlace = sessionController().savedPlacesModel
            // is_set is force-unwrapped, so a null value throws. The time row opens the bottom
            // sheet only after a destination has been saved.
            if (Utils.convertIntToBool(savedPlace.is_set!!)) {
                initBottom()
            } else {
                Utils.infoDialog(this, "", getString(R.string.set_destination_message), false, false)
            }
        }
        cross_iv.setOnClickListener {
            if (!Utils.isInternetConnected(this)) {
                Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
            } else {
                loading_bar.visibility = View.VISIBLE
                val driverModel = sessionController().driverModel
                networkController.removeDestination(driverModel.id!!, Utils.getAuthToken(this))
            }
        }
        set_destination_btn.setOnClickListener {
            val driverModel = sessionController().driverModel
            // A null online_status counts as offline, so the driver is asked to go online before
            // picking a place.
            if (driverModel.online_status != null && driverModel.online_status == 1) {
                getPlace()
            } else {
                Utils.goOnlineDialog(this, 2)
            }
        }
    }

    /**
     * Sends an empty SavedPlacesModel under "DATA"; the chosen place is read back in
     * onActivityResult.
     */
    private fun getPlace() {
        val model = SavedPlacesModel()
        val addPlaceIntent = Intent(this@SetDestinationActivity, AddPlaceActivity::class.java)
        addPlaceIntent.putExtra("DATA", model)
        startActivityForResult(addPlaceIntent, REQUEST_PLACE)
    }

    companion object {
        /**
         * Used as the request code here and compared against resultCode in onActivityResult.
         */
        var REQUEST_PLACE = 100
            private set
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.set_destination)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Must stay paired with the unregister in onPause, because EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().register(this)
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            val driverModel = sessionController().driverModel
            // The reply arrives as a String event handled by getDestinationCount.
            networkController.getDestinationCount(driverModel.id!!, Utils.getAuthToken(this))
        }
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        // Code 0 only shows the message. Any other code toggles availability, and the third
        // argument is true unless the code is 1.
        if (model.code == 0) {
            loading_bar.visibility = View.GONE
            Utils.infoDialog(this, "", model.message, false, false)
        } else {
            if (!Utils.isInternetConnected(this)) {
                Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
            } else {
                val driverModel = sessionController().driverModel
                // Example: online_status 1 sends 0, and 0 sends 1. A null status throws here.
                val intValue = driverModel.online_status!!
                loading_bar.visibility = View.VISIBLE
                // Request the opposite of the current online status
                networkController.markDriverAvilabilityStatus(
                    if (intValue == 1) 0 else 1,
                    driverModel.id!!, model.code != 1, Utils.getAuthToken(this)
                )
            }
        }
    }

    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        // getInt throws if "online_status" is missing. The status is saved to the local database
        // before the session is updated.
        val onlineStatus = jsonObject.getInt("online_status")
        val driverModel = sessionController().driverModel
        driverModel.online_status = onlineStatus
        val userDao = AppDatabase.getDatabase(this).driverDao()
        userDao.insertOrReplaceUser(driverModel)
        sessionController().driverModel = driverModel
        // Going online with callActivity true resumes the set-destination flow by opening the
        // place picker.
        if (onlineStatus == 1 && jsonObject.getBoolean("callActivity")) {
            getPlace()
        }
    }

    @Subscribe
    fun getDestinationCount(value: String) {
        // optString yields an empty string for missing keys, so absent counts show as blank.
        val jsonObject = JSONObject(value)
        remaining_tv.text = jsonObject.optString("remaining")
        total_tv.text = jsonObject.optString("total")
        loading_bar.visibility = View.GONE
    }

    @Subscribe
    fun removeDestination(jsonArray: JSONArray) {
        loading_bar.visibility = View.GONE
        destination_ll.visibility = View.GONE
        set_destination_btn.visibility = View.VISIBLE
        time_ll.visibility = View.VISIBLE
        // A fresh model replaces the saved place; getDestination later force-unwraps its is_set,
        // so that field must not be null.
        sessionController().savedPlacesModel = SavedPlacesModel()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Compares resultCode, not requestCode, so AddPlaceActivity must finish with result 100. A
        // null data would make the cast throw.
        if (resultCode == REQUEST_PLACE) {
            savedPlacesModel = data?.getParcelableExtra<SavedPlacesModel>("DATA") as SavedPlacesModel
            destination_ll.visibility = View.VISIBLE
            destination_tv.text = savedPlacesModel.name
            set_destination_btn.visibility = View.GONE
            time_ll.visibility = View.GONE
            sessionController().savedPlacesModel = savedPlacesModel
            // With no arrival time yet, the bottom sheet opens straight away so the driver can
            // pick one.
            if (savedPlacesModel.arrival_time.isEmpty()) {
                initBottom()
            }
        }
    }

    private fun getDestination() {
        val savedPlace = sessionController().savedPlacesModel
        // Shows the set button and time row when no place is set, or the saved place's name
        // otherwise.
        if (!Utils.convertIntToBool(savedPlace.is_set!!)) {
            destination_ll.visibility = View.GONE
            set_destination_btn.visibility = View.VISIBLE
            time_ll.visibility = View.VISIBLE
        } else {
            destination_tv.text = savedPlace.name
            destination_ll.visibility = View.VISIBLE
            set_destination_btn.visibility = View.GONE
            time_ll.visibility = View.GONE
        }
    }
}
