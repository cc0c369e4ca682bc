/*
 * Shows the driver's vehicles fetched from the server and lets the driver pick one as the active
 * car. Each resume registers with EventBus and requests the list. The JSONArray reply fills the
 * list, and a tap stores the chosen entry in model and sends the selection. The String reply then
 * copies that entry into the session driver and the local database before closing. Events reach
 * these handlers only between onResume and onPause, since the activity unregisters on pause.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.VehicleInfoAdapter
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.VehicleInfoModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_vehicle_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray

class VehicleInfoActivity : BaseActivity() {
    /**
     * Entry picked in the list; set on tap and read later by selectVehicleResponse, so a tap must
     * come before that reply.
     */
    var model = VehicleInfoModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_info)
        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.edit_account)

    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this@VehicleInfoActivity)

    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this@VehicleInfoActivity)
        EventBus.getDefault().register(this@VehicleInfoActivity)
        // Runs on every resume, so returning to the screen fetches the list again; the loading bar
        // stays visible until onError or onResponse hides it.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            networkController.driverCarDetails(sessionController().driverModel.id!!, Utils.getAuthToken(this))
        }
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onResponse(jsonArray: JSONArray) {
        loading_bar.visibility = View.GONE
        val list = ArrayList<VehicleInfoModel>()
        // Gson turns each array element into a VehicleInfoModel; an empty array shows a notice but
        // still goes on to install an adapter with an empty list.
        if (jsonArray.length() > 0) {

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val value = Gson().fromJson(obj.toString(), VehicleInfoModel::class.java)
                list.add(value)
            }
        } else {
            Utils.infoDialog(this, "", getString(R.string.no_value_found), false, true)
        }
        vehicle_rv.layoutManager = LinearLayoutManager(this)
        // The callback captures this call's list, so a tap on row 2 stores list[2] in model before
        // the selection request is sent.
        vehicle_rv.adapter = VehicleInfoAdapter(this, list, object : VehicleInfoAdapter.onItemClick {
            override fun itemClick(position: Int) {
                model = list[position]
                if (!Utils.isInternetConnected(this@VehicleInfoActivity)) {
                    Utils.infoDialog(this@VehicleInfoActivity, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    loading_bar.visibility = View.VISIBLE
                    networkController.selectDriverCar(sessionController().driverModel.id!!, model.id!!, Utils.getAuthToken(this@VehicleInfoActivity))
                }

            }

        })
    }

    @Subscribe
    fun selectVehicleResponse(message: String) {
        loading_bar.visibility = View.GONE
        // EventBus sends any String event here, as the answer to selectDriverCar; the chosen
        // entry's image, plate, id and type are written into the session driver and saved to the
        // database.
        val driverModel = sessionController().driverModel
        driverModel.carImage = model.image
        driverModel.carNumberPlate = model.number_plate
        driverModel.vehicle_type_id = model.id
        driverModel.vehicle_type = model.vehicle_type
        sessionController().driverModel = driverModel
        val dao = AppDatabase.getDatabase(this@VehicleInfoActivity).driverDao()
        dao.insertOrReplaceUser(driverModel)
        // The loading bar was just hidden, so onBackPressed does finish here.
        onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Back is ignored while the loading bar is visible, that is while a request is pending.
        if (loading_bar.visibility == View.GONE) {
            finish()
        }
    }

}
