/*
 * Serves as the driver's home screen: a bottom navigation switches the container between home,
 * ratings, earnings and account fragments, and a header switch takes the driver online or offline.
 * Network requests go out through networkController, and the results are handled by the @Subscribe
 * methods, which receive events only while the activity is registered on the default EventBus
 * between onResume and onPause. The shared fields checkStatus and adminApproval, together with the
 * session's driver model, decide the switch position, the header colour, the approval banner and
 * whether the UpdateDriverLocation service runs. On resume the activity also shows a rating dialog
 * or a trip-cancelled message when the launching intent's extras ask for them.
 */
package com.pelvedor.swiftrydedriver.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.fragment.AccountFragment
import com.pelvedor.swiftrydedriver.fragment.EarningFragment
import com.pelvedor.swiftrydedriver.fragment.HomeFragment
import com.pelvedor.swiftrydedriver.fragment.RatingFragment
import com.pelvedor.swiftrydedriver.interfaces.SingleChoiceDialog
import com.pelvedor.swiftrydedriver.models.CheckStatusResponse
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GenericModel
import com.pelvedor.swiftrydedriver.models.LocationObject
import com.pelvedor.swiftrydedriver.models.NotificationRequestModel
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.rating_dialog.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Holds the last confirmed online state, and failed or cancelled toggles reset the switch back
     * to it.
     */
    private var checkStatus = false
    private var showRating = false
    /**
     * Declared lateinit because it is assigned in init(), and rateRider checks isInitialized
     * before using it.
     */
    private lateinit var homeFragment: HomeFragment
    /**
     * Starts as false, so the home tab shows the approval banner until a status response reports
     * approval.
     */
    private var adminApproval = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
        val notificationToken = MyPreference(this).getStringPrefrence("notificationToken", "")
        val androidId = MyPreference(this).getStringPrefrence("androidId", "")
        // The !! on id throws if the session has no driver id, and the token and androidId become
        // empty strings when they were never stored.
        networkController.updateNotificationToken(sessionController().driverModel.id!!, notificationToken, androidId, Utils.getAuthToken(this))
        // If a ride is in progress, getCurrentRide sends the driver straight to EnRouteActivity.
        networkController.getCurrentRide(sessionController().driverModel.id!!,Utils.getAuthToken(this))
    }

    private fun init() {
        set_destination_iv.setOnClickListener {
            startActivity(Intent(this, SetDestinationActivity::class.java))
        }
        // Any nonzero online_status counts as online, and a null value throws here because of the
        // !!.
        checkStatus = sessionController().driverModel.online_status!! != 0

        // Going online is requested at once, but going offline first asks for confirmation in
        // showStatusDialog.
        switchLL.setOnClickListener {
            val driverId = sessionController().driverModel.id!!
            if (!checkStatus) {
                if (!Utils.isInternetConnected(this)) {
                    Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                    // Puts the switch back to the confirmed state because no request is sent.
                    status_switch.isChecked = checkStatus
                    return@setOnClickListener
                } else {
                    loading_bar.visibility = View.VISIBLE
                    // The loading bar stays visible until onResponse or onError hides it.
                    networkController.markDriverAvilabilityStatus(1, driverId, false, Utils.getAuthToken(this))
                }
            } else {
                showStatusDialog(driverId, checkStatus)
            }
        }

        homeFragment = HomeFragment.getInstance()
        // Home is added once here, and every tab selection afterwards replaces whatever the
        // container holds.
        supportFragmentManager.beginTransaction().add(R.id.frag_container, homeFragment, "").commit()
        // The approval banner can show only on the home tab, and only while adminApproval is
        // false.
        bottom_nav_view.setOnNavigationItemSelectedListener { item ->
            val fragment: Fragment?
            when (item.itemId) {
                R.id.ratings_nav -> {
                    approved_tv.visibility = View.GONE
                    fragment = RatingFragment.getInstance()
                }
                R.id.earning_nav -> {
                    approved_tv.visibility = View.GONE
                    fragment = EarningFragment.getInstance()
                }
                R.id.account_nav -> {
                    approved_tv.visibility = View.GONE
                    fragment = AccountFragment.instance
                }
                R.id.home_nav -> {
                    if (adminApproval) {
                        approved_tv.visibility = View.GONE
                    } else {
                        approved_tv.visibility = View.VISIBLE
                    }
                    // Reassigned so that rateRider invalidates the map of the home fragment
                    // currently shown.
                    homeFragment = HomeFragment.getInstance()
                    fragment = homeFragment
                }
                else -> fragment = null
            }
            // An item id not listed above leaves fragment null, so the !! throws; returning true
            // marks the item as selected.
            supportFragmentManager.beginTransaction().replace(R.id.frag_container, fragment!!, "").commit()
            true
        }
    }

    /**
     * The dialog cannot be dismissed without a button, so the driver either sends the offline
     * request or gets oldStatus restored on the switch.
     */
    private fun showStatusDialog(driverId: Long, oldStatus: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Alert!")
        builder.setMessage("Are you sure you want to go offline?")
        builder.setPositiveButton("Go Offline") { dialog: DialogInterface, _ ->
            dialog.dismiss()
            if (!Utils.isInternetConnected(this)) {
                Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                status_switch.isChecked = oldStatus
                return@setPositiveButton
            } else {
                loading_bar.visibility = View.VISIBLE
                networkController.markDriverAvilabilityStatus(0, driverId, false, Utils.getAuthToken(this))
            }

        }.setNegativeButton("Cancel") { dialog: DialogInterface, _ ->
            dialog.dismiss()
            status_switch.isChecked = oldStatus
        }.show()
    }

    @Subscribe
    fun OnCheckStatusBase(checkStatusResponse: CheckStatusResponse) {
        // A status of null or anything other than 0 counts as usable, and a status of 0 leaves
        // every field unchanged.
        if (checkStatusResponse.status == null || checkStatusResponse.status != 0) {
            sessionController().driverModel.setOnline_status(checkStatusResponse.online_status)
            checkStatus = checkStatusResponse.online_status!! != 0
            checkOnlineStatus(checkStatus)
            // A null admin_approval counts as approved; for example, admin_approval = 0 sets
            // adminApproval to false and shows the banner if home is the selected tab.
            if (checkStatusResponse.admin_approval == null || checkStatusResponse.admin_approval!! != 0) {
                adminApproval = true
                sessionController().setAdmin_approval(true)
                if (bottom_nav_view.selectedItemId == R.id.home_nav)
                    approved_tv.visibility = View.GONE
            } else {
                adminApproval = false
                sessionController().setAdmin_approval(false)
                if (bottom_nav_view.selectedItemId == R.id.home_nav)
                    approved_tv.visibility = View.VISIBLE
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register in onResume, so events posted while the activity is paused never
        // reach these subscribers.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Hides the banner until a status response decides it again.
        approved_tv.visibility = View.GONE
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
        // Unlike init(), a null online_status here is treated as online.
        checkStatus = sessionController().driverModel.online_status == null || sessionController().driverModel.online_status!! != 0
        checkOnlineStatus(checkStatus)
        checkStatus(loading_bar)
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            showSettingDialog()
        }
        // Read on every resume; rateRider clears the extra, so the dialog does not come back after
        // a successful rating.
        showRating = intent.getBooleanExtra("showRating", false)
        if (showRating) {
            showRatingDialog()
        }
        if (intent.getBooleanExtra("TripCancelled", false)) {
            // Clearing the flag means the cancellation message appears only on the first resume.
            intent.putExtra("TripCancelled", false)
            // The "Model" extra is expected to hold a NotificationRequestModel serialized as JSON.
            val body = Gson().fromJson(intent.extras.getString("Model"), NotificationRequestModel::class.java)
            Utils.infoDialog(this, "", body.body, false, false)
        }
    }

    @Subscribe
    fun onError(errorModel: ErrorModel) {
        loading_bar.visibility = View.GONE
        // Only code 3 resets the switch and shows the message; for any other code the loading bar
        // is simply hidden.
        when (errorModel.code) {
            3 -> {
                status_switch.isChecked = checkStatus
                Utils.infoDialog(this, "", errorModel.message, false, false)
            }
        }
    }

    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        // A response without online_status keeps the previous checkStatus and still refreshes the
        // UI from it.
        if (jsonObject.has("online_status")) {
            checkStatus = jsonObject.getInt("online_status") == 1
        }
        checkOnlineStatus(checkStatus)
        val model = sessionController().driverModel
        model.setOnline_status(if (checkStatus) 1 else 0)
        if (adminApproval)
            approved_tv.visibility = View.GONE
        else
            approved_tv.visibility = View.VISIBLE
        // The updated online status is written both to the session and to the local driver table.
        sessionController().setDriverModel(model)
        val driverDao = AppDatabase.getDatabase(this).driverDao()
        driverDao.insertOrReplaceUser(model)
    }

    private fun showSettingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.notification_require_msg))
        // The only button opens this app's system settings page, and the check repeats on each
        // resume while notifications stay disabled.
        builder.setCancelable(false)
        builder.setPositiveButton("Go to Settings") { dialog, _ ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
            dialog.dismiss()
        }
        builder.show()
    }


    /**
     * Runs on every resume and every status response, so while online it stores a new
     * LocationObject and calls startService each time.
     */
    private fun checkOnlineStatus(status: Boolean) {
        status_switch.isChecked = status
        if (status) {
            temp_header_ll.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            status_switch.text = getString(R.string.online)
            checkDestination()
            sessionController().setDriverOnline(status)
            val obj = LocationObject()
            // Seeds the location table with an empty JSON array string before the service starts.
            obj.locationArray = JSONArray().toString()
            AppDatabase.getDatabase(this).locationDao().insert(obj)
            startService(Intent(this, UpdateDriverLocation::class.java))
        } else {
            temp_header_ll.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
            status_switch.text = getString(R.string.offline)
            destination_tv.visibility = View.GONE
            sessionController().setDriverOnline(status)
            stopService(Intent(this, UpdateDriverLocation::class.java))
        }
    }

    private fun checkDestination() {
        // The !! throws if is_set is null; a converted value of true shows the saved destination's
        // name in the header.
        if (Utils.convertIntToBool(sessionController().savedPlacesModel.is_set!!)) {
            destination_tv.text = sessionController().savedPlacesModel.name
            destination_tv.visibility = View.VISIBLE
        } else {
            destination_tv.visibility = View.GONE
        }
    }

    private fun showRatingDialog() {
        val name = intent.getStringExtra("name")
        // riderId and bookingId fall back to 0 when the intent lacks them.
        val riderId = intent.getIntExtra("riderId", 0)
        val bookingId = intent.getIntExtra("bookingId", 0)

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val view = LayoutInflater.from(this).inflate(R.layout.rating_dialog, null, false)
        builder.setView(view)
        view.name_tv.text = name
        val ratingBar = view.rating_bar
        val ratingRL = view.complete_rl
        // The grey background marks the submit area as idle until the rating bar changes, and then
        // it turns red.
        ratingRL.background = ContextCompat.getDrawable(this, R.color.grey)
        val dialog = builder.create()
        dialog.show()
        ratingBar.setOnRatingBarChangeListener { _, _, _ ->
            ratingRL.background = ContextCompat.getDrawable(this, R.drawable.red_btn)
        }
        ratingRL.setOnClickListener {

            if (!Utils.isInternetConnected(this))
                Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
            else {
                val rating = ratingBar.rating
                // A rating of 0 sends nothing and keeps the non-cancelable dialog open, so the
                // driver has to pick a rating.
                if (rating > 0) {
                    loading_bar.visibility = View.VISIBLE
                    networkController.rateRider(riderId, rating, bookingId, Utils.getAuthToken(this))
                    // The dialog closes once the request is sent, before any response arrives.
                    dialog.dismiss()
                }
            }
        }

    }

    @Subscribe
    fun rateRider(model: GenericModel) {
        loading_bar.visibility = View.GONE
        // Clears the extra so the next onResume does not ask for a rating again.
        intent.putExtra("showRating", false)
        Utils.okInfoDialog(this, "", model.value, object : SingleChoiceDialog {
            override fun positiveClick() {
                // Redraws the map of the current home fragment after the driver acknowledges the
                // server's message.
                if (this@MainActivity::homeFragment.isInitialized && homeFragment != null)
                    homeFragment.getMapView().invalidate()
            }
        })
    }


    /**
     * Back asks for confirmation and closes the activity only after the driver taps yes.
     */
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.exit_message))
        builder.setPositiveButton(getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            finish()
        }
        builder.setNegativeButton(getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
        }.show()
    }

    @Subscribe
    fun getCurrentRide(jsonArray: JSONArray) {
        // Only the first element of the array is examined.
        val obj = jsonArray.get(0).toString()
        val json = JSONObject(obj)
        try {
            // The booking_details key marks a ride in progress, whose raw JSON is passed on as
            // "response".
            if(json.has("booking_details")){
                startActivity(Intent(this, EnRouteActivity::class.java).putExtra("response",obj))
                // The activity finishes so that back from EnRouteActivity does not return to this
                // screen; any exception inside the try is silently ignored.
                finish()
            }
        }catch (e:Exception){

        }
    }
}
