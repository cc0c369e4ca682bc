/*
 * Shows and edits the driver's bank payout details. On start it asks the server for the saved
 * account and for the bank list. The replies come back through EventBus subscribers in either
 * order: one fills the form, the other fills the bank spinner, and bankId links the two so the
 * saved bank ends up selected. Subscribers are registered only between onResume and onPause. Save
 * checks the required fields and then sends the whole form through updateBankAccount.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.listeners.DateListener
import com.pelvedor.swiftrydedriver.models.Bank
import com.pelvedor.swiftrydedriver.models.BankAccountResponse
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils.datePickerDialog
import com.pelvedor.swiftrydedriver.utils.Utils.getAuthToken
import com.pelvedor.swiftrydedriver.utils.Utils.infoDialog
import com.pelvedor.swiftrydedriver.utils.Utils.isInternetConnected

import kotlinx.android.synthetic.main.activity_bank_account.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

class BankAccountActivity : BaseActivity() {

    /**
     * Labels for the business type spinner. The selected position itself is sent as the business
     * type and read back as one, so entry order matters.
     */
    private lateinit var categories: List<String>

    /**
     * Bank names shown in the spinner, kept parallel to banksModel so that a spinner position
     * indexes both lists.
     */
    private val banks = ArrayList<String>()
    private var banksModel = ArrayList<Bank>()
    /**
     * Saved bank of the account, null until the account reply arrives; getBanks reads it to
     * restore the selection whichever reply comes first.
     */
    private var bankId: Long? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bank_account)

        // Must be set before initViews, because setupBusinessSpinner reads this lateinit list.
        categories = listOf(getString(R.string.individual), getString(R.string.company))

        setupToolbar()
        initViews()


    }

    private fun initViews() {
        save_btn.setOnClickListener {

            // Date of birth is not among the required fields, so an empty dob_tv is still
            // submitted. A bank must be chosen from the list, once it has arrived.
            if (!account_holder_et.text.toString().isNullOrEmpty() && !address_et.text.toString().isNullOrEmpty()
                    && !city_et.text.toString().isNullOrEmpty() && !phone_et.text.toString().isNullOrEmpty()
                    && !nationality_et.text.toString().isNullOrEmpty() && !cnic_et.text.toString().isNullOrEmpty()
                    && !bank_account_et.text.toString().isNullOrEmpty()
                    && bank_name_spinner.selectedItemPosition in banksModel.indices
            ) {

                if (!isInternetConnected(this)) {
                    infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                    return@setOnClickListener
                }
                loading_bar.visibility = View.VISIBLE

                // The bank is sent as the id at the spinner's position, and the business type as
                // the position, e.g. "1" for the second label.
                networkController.updateBankAccount(sessionController().driverModel.id!!, account_holder_et.text.toString(), bank_account_et.text.toString(), "${banksModel[bank_name_spinner.selectedItemPosition].bank_id}", "", "${business_type_spinner.selectedItemPosition}", address_et.text.toString(), city_et.text.toString(), phone_et.text.toString(), dob_tv.text.toString(), nationality_et.text.toString(), cnic_et.text.toString(), getAuthToken(this))
            } else {

                infoDialog(this, getString(R.string.error), getString(R.string.all_fields_are_required), false, false)
            }

        }


        // dob_tv is handed to the picker, and the callback adds no handling of its own.
        dob_tv.setOnClickListener {
            datePickerDialog(this, dob_tv, true, object : DateListener {
                override fun onDatePick(toShow: String, toPrint: String) {
                }
            })
        }


        setupBusinessSpinner()


        //Checking Internet
        if (!isInternetConnected(this)) {
            // The last argument differs from the save-time dialog's, which also passes false.
            infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            // Both requests share one loading bar, so the first reply to arrive hides it while the
            // other may still be pending.
            loading_bar.visibility = View.VISIBLE
            networkController.getBankAccount(sessionController().driverModel.id!!, getAuthToken(this))
            networkController.getBanks(sessionController().driverModel.id!!, getAuthToken(this))
        }
    }

    private fun setupBusinessSpinner() {

        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        business_type_spinner.adapter = dataAdapter
    }

    private fun setupBanksSpinner(bankNames: ArrayList<String>) {

        val dataAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, banks)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        bank_name_spinner.adapter = dataAdapter
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.banking_info)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the app's current activity while it is in front.
        AppController.getInstance().currentActivity = this@BankAccountActivity
        EventBus.getDefault().register(this@BankAccountActivity)

    }

    /**
     * Every error hides the loading bar, but only code 0 shows a dialog.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        if (model.code == 0) {
            infoDialog(this, "", model.message, false, true)
        }
    }

    @Subscribe
    fun getBankData(bankAccountResponse: BankAccountResponse) {


        loading_bar.visibility = View.GONE

        // business_type is used directly as a spinner position, mirroring the position sent on
        // save; a null value throws here.
        business_type_spinner.setSelection(bankAccountResponse.bank_details.business_type!!, true)
        account_holder_et.setText(bankAccountResponse.bank_details.holder_name)
        address_et.setText(bankAccountResponse.bank_details.address)
        city_et.setText(bankAccountResponse.bank_details.city)
        phone_et.setText(bankAccountResponse.bank_details.phone_number)
        dob_tv.text = bankAccountResponse.bank_details.dob
        nationality_et.setText(bankAccountResponse.bank_details.nationality)
        cnic_et.setText(bankAccountResponse.bank_details.cnic)


        // The account's bank is selected by its id, here or when the banks arrive. An empty
        // bank_names list throws here.
        bankId = bankAccountResponse.bank_details.bank_names[0].bank_id
        // indexOfFirst gives -1 when the banks have not arrived or the id is absent, and Math.max
        // turns that into the first entry.
        bank_name_spinner.setSelection(Math.max(0, banksModel.indexOfFirst { it.bank_id == bankId }), true)

    }

    @Subscribe
    @Throws(JSONException::class)
    fun getBanks(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE

        // Throws JSONException if the reply has no "banks" array, which the @Throws annotation
        // declares.
        val bankList = jsonObject.getJSONArray("banks")

        for (i in 0 until bankList.length()) {
            val bankModel = Bank()
            bankModel.bank_id = bankList.getJSONObject(i).getLong("bank_id")
            bankModel.bank_name = bankList.getJSONObject(i).getString("bank_name")
            // Both lists grow in the same iteration, which keeps their indices aligned.
            banksModel.add(bankModel)
            banks.add(bankList.getJSONObject(i).getString("bank_name"))
        }

        setupBanksSpinner(banks)
        // If the account reply has not come yet, bankId is null, nothing matches and the first
        // bank is shown until getBankData reselects.
        bank_name_spinner.setSelection(Math.max(0, banksModel.indexOfFirst { it.bank_id == bankId }))

        loading_bar.visibility = View.GONE

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Closes the screen directly, so the up arrow behaves the same as back.
     */
    override fun onBackPressed() {
        finish()
    }


}
