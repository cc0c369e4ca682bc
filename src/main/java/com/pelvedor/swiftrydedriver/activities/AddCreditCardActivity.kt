/*
 * Lists the current driver's saved payment cards and lets the user view a card number, set a card
 * as default, delete it, or go on to add a card. onResume requests the list through
 * networkController. Replies arrive as EventBus events while the screen is resumed: a CardResponse
 * refills the list, a JSONObject triggers a fresh fetch, and an ErrorModel ends loading.
 * loading_bar is shown before each request and hidden by whichever of these events comes next.
 */
package com.pelvedor.swiftrydedriver.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.PaymentOptionsAdapter
import com.pelvedor.swiftrydedriver.models.CardResponse
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.PaymentMethodsModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_add_credit_card.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class AddCreditCardActivity : BaseActivity() {

    private lateinit var mLinearManager: LinearLayoutManager
    private lateinit var paymentOptionsAdapter: PaymentOptionsAdapter
    /**
     * The adapter holds this same list object, so onGetData refills it in place rather than
     * replacing it.
     */
    private var items: ArrayList<PaymentMethodsModel> = ArrayList()
    private var cardModel: CardResponse = CardResponse()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_credit_card)
        setupToolbar()
        setupPaymentsMethods()
        initViews()
    }

    private fun initViews() {
        continue_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@AddCreditCardActivity, PaymentAddCardActivity::class.java))
            }
        })

        no_card_tv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@AddCreditCardActivity, WebActivity::class.java)
                // Opens WebActivity with a fixed "URL" extra and a title from resources.
                intent.putExtra("URL", "google.com")
                intent.putExtra("title", getString(R.string.no_credit_or_debit_card))
                startActivity(intent)
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.debit_credit_card)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setupPaymentsMethods() {
        payment_rv.setHasFixedSize(true)
        mLinearManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        payment_rv.layoutManager = mLinearManager
        // A long press opens the set-default/delete dialog for that card. A tap shows the card's
        // card_no in an info dialog.
        paymentOptionsAdapter = PaymentOptionsAdapter(this, items, object : PaymentOptionsAdapter.onItemClick {
            override fun onClickLong(pos: Int) {
                deleteOrDefault(items.get(pos))
            }

            override fun onClick(pos: Int) {
                Utils.infoDialog(this@AddCreditCardActivity, "", items.get(pos).card_no, false, false)
            }

        })
        payment_rv.adapter = paymentOptionsAdapter

    }

    /**
     * Hides the spinner on any error, but shows a message only when code is 0; other codes end
     * silently.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        if (model.code == 0)
            Utils.infoDialog(this, "", model.message, false, false)
    }

    /**
     * Replaces the whole list with model.cards and keeps the response in cardModel. For example,
     * zero cards shows the info view and hides the RecyclerView; one or more does the reverse.
     */
    @Subscribe
    fun onGetData(model: CardResponse) {
        cardModel = model
        loading_bar.visibility = View.GONE
        items.clear()
        items.addAll(model.cards)
        if (items.size > 0) {
            info.visibility = View.GONE
            payment_rv.visibility = View.VISIBLE
        } else {
            info.visibility = View.VISIBLE
            payment_rv.visibility = View.GONE
        }
        paymentOptionsAdapter.notifyDataSetChanged()
    }

    /**
     * Any posted JSONObject, such as the reply to a set-default or delete request, triggers a new
     * fetch, so the list reflects the change.
     */
    @Subscribe
    fun onGetData(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        getPaymentMethod()
    }

    /**
     * The option order matters: index 0 sets the default, 1 deletes and 2 cancels. Options are
     * matched by label text, so two equal labels would both hit the earlier branch. A card whose
     * is_default is nonzero can be neither set again nor deleted; only an info dialog appears.
     */
    private fun deleteOrDefault(paymentMethodsModel: PaymentMethodsModel) {
        val options = arrayOf<CharSequence>(getString(R.string.set_default), getString(R.string.delete), getString(R.string.cancel))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.choose))
        builder.setItems(options, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (options[which] == options[0]) {
                    if (paymentMethodsModel.is_default == 0) {
                        setDefaultCard(paymentMethodsModel)
                    } else
                        Utils.infoDialog(this@AddCreditCardActivity, "", getString(R.string.this_card_is_already_your_default_card), false, false)
                } else if (options[which] == options[1]) {
                    if (paymentMethodsModel.is_default == 0) {
                        deleteCard(paymentMethodsModel)
                    } else
                        Utils.infoDialog(this@AddCreditCardActivity, "", getString(R.string.you_can_not_delete_default_card), false, false)
                } else
                    dialog.dismiss()
            }
        })
        builder.show()
    }

    private fun setDefaultCard(paymentMethodsModel: PaymentMethodsModel) {
        // Checks the connection first so the spinner is never shown for a request that is not
        // sent.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
        } else {
            loading_bar.visibility = View.VISIBLE
            // Sends the driver id from the session, the literal "1" and the card id, all as
            // strings.
            networkController.setDefaultPaymentMethod(sessionController().getDriverModel().id.toString(), "1", paymentMethodsModel.card_id.toString(), Utils.getAuthToken(this))
        }
    }

    private fun deleteCard(paymentMethodsModel: PaymentMethodsModel) {
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
        } else {
            loading_bar.visibility = View.VISIBLE
            networkController.deleteRiderCreditCard(sessionController().getDriverModel().id.toString(), paymentMethodsModel.card_id.toString(), Utils.getAuthToken(this))
        }
    }

    /**
     * Refetches the cards on every resume, or shows the connection error when offline. Registering
     * here, and unregistering in onPause, means events that touch the views reach this screen only
     * while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            getPaymentMethod()
        }
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the spinner, which stays up until an ErrorModel, CardResponse or JSONObject event
     * arrives.
     */
    private fun getPaymentMethod() {
        loading_bar.visibility = View.VISIBLE
        networkController.getPaymentMethods(sessionController().getDriverModel().id.toString(), Utils.getAuthToken(this))
    }

}
