/*
 * Shows the driver's account screen: a header with the profile photo, the driver's name and the
 * default car, above a list of rows that each open another activity. Several rows open a web page
 * whose address includes the session's language. Each time the fragment resumes, it registers on
 * the EventBus, requests car details and the profile over the network, and paints the header from
 * the session's cached driver. The replies then arrive at the @Subscribe methods, which hide the
 * loading bar and refresh the screen. Logout sends a network request, and only a List<String>
 * reply clears the session and local data.
 */
package com.pelvedor.swiftrydedriver.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.activities.DocumentsActivity
import com.pelvedor.swiftrydedriver.activities.DriverProfileActivity
import com.pelvedor.swiftrydedriver.activities.EditAccountActivity
import com.pelvedor.swiftrydedriver.activities.PaymentActivity
import com.pelvedor.swiftrydedriver.activities.PinkSlipActivity
import com.pelvedor.swiftrydedriver.activities.SettingsActivity
import com.pelvedor.swiftrydedriver.activities.StartActivity
import com.pelvedor.swiftrydedriver.activities.VehicleInfoActivity
import com.pelvedor.swiftrydedriver.activities.WaybillActivity
import com.pelvedor.swiftrydedriver.activities.WebActivity
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.DriverCarDetailModelHash
import com.pelvedor.swiftrydedriver.models.DriverModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.VehicleInfoModel
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class AccountFragment : BaseFragment() {

    /**
     * Root of the inflated layout, set in onCreateView. Every row and header lookup goes through
     * it, so calling init, setDataFromSession or onGetDefaultCar before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initView: View

    companion object {

        var accountInstace: AccountFragment? = null

        /**
         * Creates the fragment on the first read and returns that same object on later reads.
         * Setting accountInstace back to null makes the next read build a fresh fragment.
         */
        val instance: AccountFragment
            get() {
                if (accountInstace == null)
                    accountInstace = AccountFragment()
                return accountInstace!!
            }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_account, container, false)
        // Must follow inflation, because init looks up every clickable row inside initView.
        init()
        return initView
    }

    private fun init() {
        initView.findViewById<LinearLayout>(R.id.driver_ll).setOnClickListener { startActivity(Intent(activity, EditAccountActivity::class.java)) }
        initView.findViewById<LinearLayout>(R.id.car_ll).setOnClickListener { startActivity(Intent(activity, VehicleInfoActivity::class.java)) }

        initView.findViewById<CardView>(R.id.partner_cv).setOnClickListener { startActivity(Intent(activity, DriverProfileActivity::class.java)) }


        // The web rows share one pattern: the language from the session becomes the first path
        // segment, so a language of "en" gives .../en/faqs here.
        initView.findViewById<LinearLayout>(R.id.help_ll).setOnClickListener {
            val sc = sessionController()
            val url = "https://rides.example/" + sc.language + "/faqs"

            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("title", getString(R.string.help))
            startActivity(intent)
        }

        initView.findViewById<LinearLayout>(R.id.waybill_ll).setOnClickListener { startActivity(Intent(activity, WaybillActivity::class.java)) }
        initView.findViewById<LinearLayout>(R.id.document_ll).setOnClickListener { startActivity(Intent(activity, DocumentsActivity::class.java)) }
        initView.findViewById<LinearLayout>(R.id.payment_ll).setOnClickListener { startActivity(Intent(activity, PaymentActivity::class.java)) }
        initView.findViewById<LinearLayout>(R.id.setting_ll).setOnClickListener { startActivity(Intent(activity, SettingsActivity::class.java)) }

        initView.findViewById<LinearLayout>(R.id.about_ll).setOnClickListener {

            val sc = sessionController()
            val url = "https://rides.example/" + sc.language + "/about-miryde"
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("title", getString(R.string.about))
            startActivity(intent)
        }

        // Unlike the other web rows, this one opens PinkSlipActivity with an empty title. It adds
        // the driver id after the language, so language "en" and id 42 give .../en/pink-slip/42.
        initView.findViewById<LinearLayout>(R.id.pink_ll).setOnClickListener {
            val intent = Intent(activity, PinkSlipActivity::class.java)
            val sc = sessionController()
            val url = "https://rides.example/" + sc.language + "/pink-slip/" + sessionController().driver_id
            intent.putExtra("URL", url)
            intent.putExtra("title", "")
            startActivity(intent)

        }
        initView.findViewById<LinearLayout>(R.id.privacy_ll).setOnClickListener {
            val sc = sessionController()
            val url = "https://rides.example/" + sc.language + "/privacy-policy"
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("title", getString(R.string.privacy_policy))
            startActivity(intent)
        }
        initView.findViewById<LinearLayout>(R.id.terms_ll).setOnClickListener { val sc = sessionController()
            val url = "https://rides.example/" + sc.language + "/terms-conditions"
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("title", getString(R.string.terms_conditions))
            startActivity(intent)
        }
        // This row uses the bare site address, with no language segment.
        initView.findViewById<LinearLayout>(R.id.link_ll).setOnClickListener {           val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("URL", "https://rides.example/")
            intent.putExtra("title", "")
            startActivity(intent)
        }

        // An online driver must confirm before logging out; an offline driver is logged out at
        // once.
        initView.findViewById<LinearLayout>(R.id.logout_ll).setOnClickListener {
            val sc = sessionController()
            if (sc.isDriverOnline) {
                // The dialog is built on the activity that AppController reports as current, not
                // on this fragment's host. Because it is not cancelable, only the two buttons
                // close it.
                val builder = AlertDialog.Builder(AppController.getInstance().currentActivity)
                builder.setCancelable(false)
                builder.setTitle(AppController.getInstance().getString(R.string.app_name))
                builder.setMessage(getString(R.string.logout_popup_text))
                builder.setPositiveButton(getString(R.string.logout)) { dialogInterface, i ->
                    dialogInterface.dismiss()
                    logout()
                }.setNegativeButton(getString(R.string.cancel)) { dialogInterface, i -> dialogInterface.dismiss() }.show()
            } else {
                logout()
            }

        }
    }

    /**
     * With no connection this only shows the error dialog and changes nothing. Otherwise it shows
     * the loading bar and sends the driver id, the stored "androidId" preference (default empty)
     * and the auth token. The outcome arrives later as onResponse or onError.
     */
    fun logout() {
        if (!Utils.isInternetConnected(activity)) {
            Utils.infoDialog(activity, "", getString(R.string.internet_connection_error), false, false)
        } else {
            // view!! requires the fragment's view to exist when logout runs.
            view!!.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            networkController.driverLogout(sessionController().driverModel.id!!, MyPreference(activity).getStringPrefrence("androidId", ""), Utils.getAuthToken(activity))

        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume, so events reach this fragment only while it is
        // resumed. EventBus throws if the same subscriber is registered twice, so the two calls
        // must stay balanced.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this)
        // When offline, no request is made, but the header is still drawn from the cached session
        // driver below.
        if (!Utils.isInternetConnected(activity)) {
            Utils.infoDialog(activity, "", getString(R.string.internet_connection_error), false, false)
        } else {
            // Both requests share this one loading bar, so whichever reply or error arrives first
            // hides it.
            view!!.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            // The reply to this call is delivered to onGetDefaultCar as a
            // DriverCarDetailModelHash.
            networkController.driverCarDetailsAccount(sessionController().driverModel.id!!, Utils.getAuthToken(activity))
            setDriverData()
        }
        setDataFromSession()
    }

    private fun setDriverData() {
        // The driver id is the only field posted to "getDriverProfile". The reply is parsed as a
        // DriverModel and delivered to OnGetDriverProfile.
        val map = HashMap<String, String>()
        map["driver_id"] = sessionController().driverModel.id.toString()

        networkController.initRequest(activity, "getDriverProfile", Request.Method.POST,
                map, DriverModel::class.java, false, view!!.findViewById<RelativeLayout>(R.id.loading_bar), false, false, true)

    }

    /**
     * Copies only the listed profile and address fields onto the session's driver. Fields absent
     * from this list, such as id, keep their cached values. The merged driver is saved to the
     * local table, put back into the session, and then redrawn.
     */
    @Subscribe
    fun OnGetDriverProfile(driverModel: DriverModel) {

        val driver = sessionController().driverModel
        driver.firstname = driverModel.firstname
        driver.lastname = driverModel.lastname
        driver.image = driverModel.image
        driver.mobile = driverModel.mobile
        driver.email = driverModel.email
        driver.location = driverModel.location
        driver.city_id = driverModel.city_id
        driver.country_id = driverModel.country_id
        driver.state_id = driverModel.state_id
        driver.country_name = driverModel.country_name
        driver.state_name = driverModel.state_name
        driver.city_name = driverModel.city_name
        driver.postal_code = driverModel.postal_code

        val db = AppDatabase.getDatabase(activity).driverDao()
        // Insert-or-replace keeps a single stored row for this driver rather than adding a
        // duplicate.
        db.insertOrReplaceUser(driver)
        sessionController().driverModel = driver
        setDataFromSession()

    }

    /**
     * Reads only the session's cached driver, so it can run before any network reply. Glide shows
     * the placeholder until the image loads.
     */
    private fun setDataFromSession() {
        val driverModel = sessionController().driverModel
        Glide.with(activity!!).load(driverModel.image).asBitmap().placeholder(R.drawable.place_holder).into(initView.findViewById<CircleImageView>(R.id.profile_iv))
        val nameTV = initView.findViewById<TextView>(R.id.driver_name_tv)
        // Kotlin string concatenation renders a null first or last name as the text "null".
        val driverName = driverModel.firstname + " " + driverModel.lastname
        nameTV.text = driverName
    }

    /**
     * Any ErrorModel posted on the bus only hides the loading bar; no message is shown here.
     */
    @Subscribe
    fun onError(error: ErrorModel) {
        view!!.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE

    }

    /**
     * Any List<String> posted on the bus counts as a successful logout. The online flag, the
     * stored user id (reset to 0) and the auth token (reset to empty) are cleared first. Then
     * every local driver row is deleted and the location service is stopped.
     */
    @Subscribe
    fun onResponse(list: List<String>) {
        view!!.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        sessionController().isDriverOnline = false
        MyPreference(activity).saveIntegerLongPrefrence(getString(R.string.userId), 0L)
        MyPreference(activity).saveStringInPrefrence("authToken", "")
        val db = AppDatabase.getDatabase(activity).driverDao()
        db.deleteAll()
        activity!!.stopService(Intent(activity, UpdateDriverLocation::class.java))
        // StartActivity opens before the host activity finishes, so Back cannot return to the
        // logged-out account screen.
        startActivity(Intent(activity, StartActivity::class.java))
        activity!!.finish()
    }

    @Subscribe
    fun onGetDefaultCar(driverCarDetailsHash: DriverCarDetailModelHash) {
        view!!.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        val sc = sessionController()
        // The pink slip row is shown only while the driver is online; the driver_id check further
        // down can still hide it.
        if (sc.isDriverOnline) {
            initView.findViewById<LinearLayout>(R.id.pink_ll).visibility = View.VISIBLE
        } else {
            initView.findViewById<LinearLayout>(R.id.pink_ll).visibility = View.GONE
        }
        // The raw JSON must contain a "cars" array, or getJSONArray throws JSONException.
        val obj = JSONObject(driverCarDetailsHash.responseString)
        val carList = obj.getJSONArray("cars")
        if (carList.length() > 0) {
            // Takes the first car whose is_default equals 1, then stops. For example, with cars
            // [{is_default:0},{is_default:1}], the second car fills the header. If no car matches,
            // the car fields keep whatever they showed before.
            for (i in 0..(carList.length() - 1)) {
                val jsonObject = carList.getJSONObject(i)
                val defaultCar = Gson().fromJson(jsonObject.toString(), VehicleInfoModel::class.java)
                if (defaultCar.is_default != null && defaultCar.is_default == 1) {
                    initView.findViewById<TextView>(R.id.car_name_tv).text = defaultCar.vehicle_name
                    initView.findViewById<TextView>(R.id.car_type_tv).text = defaultCar.vehicle_type
                    Glide.with(activity!!).load(defaultCar.image).asBitmap().placeholder(R.drawable.place_holder).into(initView.findViewById<CircleImageView>(R.id.car_iv))
                    break
                }
            }
        }
        // Without a driver id in the response the pink slip entry stays hidden
        if (obj.optString("driver_id") == null || obj.optString("driver_id").isEmpty()) {
            // optString returns an empty string for a missing key, so the isEmpty test covers the
            // absent case. Because this runs after the online check, even an online driver loses
            // the row here.
            initView.findViewById<LinearLayout>(R.id.pink_ll).visibility = View.GONE

        }


    }
}
