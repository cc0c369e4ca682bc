/*
 * Lets a driver edit their street address, postal code, country, state and city, send the change
 * to the server and keep the result locally. Requests go out through networkController, and
 * replies come back as EventBus events. Each event reaches the subscriber method whose parameter
 * type matches, but only while the screen is resumed. Countries load on the first resume. Choosing
 * a country requests its states, and choosing a state requests its cities. Each list preselects
 * the driver's saved entry. The three selected models live in fields that any higher choice
 * resets, and the button sends only once all three ids are set.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.CitiesModel
import com.pelvedor.swiftrydedriver.models.CountriesModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.StatesModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_update_address.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

class UpdateAddressActivity : BaseActivity() {

    /**
     * Replaced by the matching spinner callback on each selection. Until then, and after a new
     * choice above it, it holds a default-constructed model.
     */
    var selectedCountry = CountriesModel()
    var selectedState = StatesModel()
    /**
     * Cleared when a country or a state is chosen, so it only holds a city from the list that
     * onCities built most recently.
     */
    var selectedCity = CitiesModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_address)
        init()
    }

    /**
     * Sets up the toolbar with up navigation and wires the update button. The reply to the update
     * request arrives later, in onUpdate or onError.
     */
    private fun init() {
        setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true);
        this.supportActionBar?.setDisplayShowHomeEnabled(true);
        this.supportActionBar?.setTitle(getString(R.string.edit_address))
        update_btn.setOnClickListener {
            val address = address_et.text.toString().trim()
            val postalcode = postal_code_et.text.toString().trim()
            // Both text fields are trimmed first, so input that is only whitespace counts as
            // empty.
            // A city, state and country must be chosen too: ids stay 0 until their lists arrive.
            if (address.isNotEmpty() && postalcode.isNotEmpty() && (selectedCity.city_id ?: 0) != 0
                    && (selectedState.state_id ?: 0) != 0 && (selectedCountry.country_id ?: 0) != 0) {
                // Connectivity is checked before every request so that no request is sent while
                // offline.
                if (!Utils.isInternetConnected(this)) {
                    Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    loading_bar.visibility = View.VISIBLE
                    // The loading bar stays visible until onUpdate or onError hides it. The ids of
                    // the three selections are known to be non-zero here, and the driver id is
                    // taken from the session model.
                    networkController.updateDriverAddress(sessionController().driverModel.id!!, address, postalcode, selectedCity.city_id!!, selectedState.state_id!!, selectedCountry.country_id!!, Utils.getAuthToken(this))
                }
            } else {
                Utils.infoDialog(this, "", getString(R.string.all_fields_are_required), false, false)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Registers on every resume, paired with unregistering in onPause, so events reach this screen
     * only while it is in the foreground. The fields are filled from the session model until the
     * countries have arrived, so edits survive a return to the screen.
     */
    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
        if (country_spinner.adapter == null) {
            val driverModel = sessionController().driverModel
            address_et.setText(driverModel?.location ?: "")
            postal_code_et.setText(driverModel?.postal_code ?: "")
            if (!Utils.isInternetConnected(this)) {
                Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
            } else {
                loading_bar.visibility = View.VISIBLE
                networkController.getCountries(Utils.getAuthToken(this))
            }
        }
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onCountries(list: List<CountriesModel>) {
        // Preselects the driver's saved country. Position keeps the last matching index, or 0 if
        // none matches. For example, with ids 5, 9 and 12 and a saved id of 9, position becomes 1.
        var position = 0
        val data = ArrayList<String>()
        for (index in list.indices) {
            data.add(list[index].country_name!!)
            if (sessionController().driverModel.country_id == list[index].country_id) {
                position = index
            }
        }
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, data)
        country_spinner.adapter = arrayAdapter
        country_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            // Choosing a country clears the state and city. The update button's check then fails
            // until the new state and city lists arrive and make their own selections.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedCountry = list[position]
                selectedState = StatesModel()
                selectedCity = CitiesModel()
                if (!Utils.isInternetConnected(this@UpdateAddressActivity)) {
                    Utils.infoDialog(this@UpdateAddressActivity, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    loading_bar.visibility = View.VISIBLE
                    networkController.getStates(selectedCountry.country_id!!, Utils.getAuthToken(this@UpdateAddressActivity))
                }
            }

        }
        // The listener set above receives this selection, and that starts the state request for
        // the preselected country. This is how one resume loads the whole chain.
        country_spinner.setSelection(position)
    }

    @Subscribe
    fun onStates(jsonArray: JSONArray) {
        val statesModels = ArrayList<StatesModel>()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            val statesModel = Gson().fromJson(jsonObject.toString(), StatesModel::class.java)
            statesModels.add(statesModel)
        }
        var position = 0
        val data = ArrayList<String>()
        for (index in statesModels.indices) {
            data.add(statesModels[index].state_name!!)
            if (sessionController().driverModel.state_id == statesModels[index].state_id) {
                position = index
            }
        }
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, data)
        state_spinner.adapter = arrayAdapter
        state_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            // Choosing a state clears only the city. The country stays, and a new city list is
            // requested for the chosen state.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedState = statesModels[position]
                selectedCity = CitiesModel()
                if (!Utils.isInternetConnected(this@UpdateAddressActivity)) {
                    Utils.infoDialog(this@UpdateAddressActivity, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    loading_bar.visibility = View.VISIBLE
                    networkController.getCities(selectedState.state_id!!, Utils.getAuthToken(this@UpdateAddressActivity))
                }
            }

        }
        // If the state list is empty, nothing is selected. No city request is made, and
        // selectedState keeps its default, so the update button reports missing fields.
        state_spinner.setSelection(position)
    }

    @Subscribe
    fun onCities(response: String) {
        val jsonObject = JSONObject(response)
        val citiesModels = ArrayList<CitiesModel>()
        val array = jsonObject.getJSONArray("cities")
        for (index in 0 until array.length()) {
            val jObject = array.getJSONObject(index)
            val citiesModel = Gson().fromJson(jObject.toString(), CitiesModel::class.java)
            citiesModels.add(citiesModel)
        }

        var position = 0
        val data = ArrayList<String>()
        for (index in citiesModels.indices) {
            data.add(citiesModels[index].city_name!!)
            if (sessionController().driverModel.city_id == citiesModels[index].city_id) {
                position = index
            }
        }
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, data)
        city_spinner.adapter = arrayAdapter
        city_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedCity = citiesModels[position]
            }

        }
        // As with the other lists, this selection reaches the listener and sets selectedCity to
        // the preselected entry, or to the first city if none matches.
        city_spinner.setSelection(position)
        // The loading bar is hidden only here, at the end of the country, state and city chain, or
        // in onError.
        loading_bar.visibility = View.GONE
    }

    @Subscribe
    fun onUpdate(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        val driverModel = sessionController().driverModel
        driverModel.location = address_et.text.toString().trim()
        driverModel.postal_code = postal_code_et.text.toString().trim()
        driverModel.city_id = selectedCity.city_id
        driverModel.city_name = selectedCity.city_name
        driverModel.state_id = selectedState.state_id
        driverModel.state_name = selectedState.state_name
        driverModel.country_id = selectedCountry.country_id
        driverModel.country_name = selectedCountry.country_name
        // The same model object is stored through the driver DAO and then set back on the session,
        // so the database and the session hold the same values.
        AppDatabase.getDatabase(this).driverDao().insertOrReplaceUser(driverModel)
        sessionController().driverModel = driverModel
        // The dialog shows the text under the "message" key of the reply. getString throws if that
        // key is missing.
        Utils.infoDialog(this, "", jsonObject.getString("message"), false, true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back and the toolbar's up arrow both just finish the screen. Unsent edits are dropped
     * without asking.
     */
    override fun onBackPressed() {
        finish()
    }
}
