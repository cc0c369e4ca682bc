/*
 * Collects a driver's card details and submits them to the server as a new credit card. On create,
 * it wires the form, requests the country list if online, and shows a spinner that at first holds
 * only a "Country" placeholder. The country list and any network errors arrive as EventBus events,
 * which reach the activity only between onResume and onPause. When the list arrives, the spinner
 * is rebuilt with the placeholder kept at index 0. The chosen spinner position is used directly as
 * an index into countries.
 */
package com.pelvedor.swiftrydedriver.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.listeners.DateListener
import com.pelvedor.swiftrydedriver.models.CountriesModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_payment_add_card.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PaymentAddCardActivity : BaseActivity() {

    private var maskFormat = "#### #### #### ####"
    /**
     * Filled only by the expiry date picker and empty until a date is picked; sent unchanged to
     * addCreditCard.
     */
    var expYear = ""
    var expMonth = ""
    /**
     * Index 0 is always the placeholder, whose country_id is never set, so spinner positions match
     * list indices.
     */
    private var countries = ArrayList<CountriesModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_add_card)
        init()

        if (!Utils.isInternetConnected(this))
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        else {
            loading_bar.visibility = View.VISIBLE
            networkController.getCountries(Utils.getAuthToken(this))
        }

        setupCountySpinners()
    }

    private fun setupCountySpinners() {
        // Before the server list arrives, this gives the spinner one placeholder entry, and
        // isEnabled then blocks every choice.
        if (countries.isEmpty()) {
            val country = CountriesModel()
            country.country_name = "Country"
            countries.add(country)
        }
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getCountries()) {
            // The first entry is the "Country" placeholder and cannot be picked
            override fun isEnabled(position: Int): Boolean {
                return position != 0

            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        country_s.adapter = adapter
        country_s.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Recolors the selected item's view white each time a country is chosen.
                val textView = parent?.getChildAt(0) as TextView
                textView.setTextColor(Color.WHITE)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    private fun init() {
        done_btn.setOnClickListener {
            val holderName = holder_name_et.text.toString().trim()
            // Removes spaces and dashes, so the masked text "1111 2222 3333 4444" becomes
            // "1111222233334444".
            val cardNumber = number_et.text.toString().trim().replace(" ", "").replace("-", "")
            val cardCVC = cvc_et.text.toString().trim()
            val cardZip = zip_et.text.toString().trim()
            // Position 0 is the placeholder, so a real country must be picked; zip and expiry are
            // not part of this check.
            if (holderName.isNotEmpty() && cardNumber.isNotEmpty() && cardCVC.isNotEmpty() && country_s.selectedItemPosition != 0) {

                if (!Utils.isInternetConnected(this@PaymentAddCardActivity))
                    Utils.infoDialog(this@PaymentAddCardActivity, "", getString(R.string.internet_connection_error), false, false)
                else {
                    loading_bar.visibility = View.VISIBLE
                    // The country position indexes countries directly, which works because
                    // getCountries builds the adapter strings in the same order.
                    networkController.addCreditCard(sessionController().driverModel.id.toString(), cardNumber, holderName, cardCVC, expMonth, expYear, countries[country_s.selectedItemPosition].country_id.toString(), Utils.getAuthToken(this@PaymentAddCardActivity))
                }
            } else
                Utils.infoDialog(this@PaymentAddCardActivity, "", getString(R.string.all_fields_are_required), false, false)
        }
        card_info_iv.setOnClickListener { Utils.infoDialog(this@PaymentAddCardActivity, "", "", false, false) }
        cvc_info_iv.setOnClickListener { Utils.infoDialog(this@PaymentAddCardActivity, "", "", false, false) }
        expire_tv.setOnClickListener { Utils.datePickerDialog(this@PaymentAddCardActivity, expire_tv, false, object : DateListener {
            override fun onDatePick(year: String, month: String) {
                expYear = year
                expMonth = month
            }
        }) }

        // The mask groups digits in fours, so the stripping above is needed before sending.
        number_et.mask = maskFormat
    }

    // Network error response
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE

        // The error code chooses the final flag passed to infoDialog: code 0 passes false, and any
        // other code passes true.
        if (model.code == 0)
            Utils.infoDialog(this, "", model.message, false, false)
        else
            Utils.infoDialog(this, "", model.message, false, true)
    }

    private fun getCountries() : ArrayList<String> {
        val strings = ArrayList<String>()
        for (i in 0 until countries.size)
            // Keeps the same order as countries, so each spinner position maps to the same
            // CountriesModel.
            strings.add(countries[i].country_name!!)
        return strings
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Registering here and unregistering in onPause means events posted while paused are not
        // delivered to this screen.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onGetData(list : List<CountriesModel>) {
        loading_bar.visibility = View.GONE
        // Clearing and adding a new placeholder keeps index 0 reserved even if the list arrives
        // more than once.
        countries.clear()
        val country = CountriesModel()
        country.country_name = "Country"
        countries.add(country)
        countries.addAll(list)
        // Builds a new adapter, so any earlier spinner selection is replaced.
        setupCountySpinners()
    }

}
