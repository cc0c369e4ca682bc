/*
 * A menu screen with two rows, each starting its own screen on top of this one. This screen stays
 * in the back stack, so backing out of either returns here. The toolbar's up arrow acts as back,
 * and back only finishes, so no result goes to the caller.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import kotlinx.android.synthetic.main.activity_payment.*

/**
 * Payment hub of the Account tab: opens the driver's debit/credit cards or the banking info.
 */
class PaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // The toolbar and the two rows come from the layout just set, so setContentView has to run
        // first.
        setupToolbar()
        initViews()
    }

    private fun initViews() {
        card_ll.setOnClickListener {
            startActivity(Intent(this@PaymentActivity, AddCreditCardActivity::class.java))
        }
        bank_ll.setOnClickListener {
            startActivity(Intent(this@PaymentActivity, BankAccountActivity::class.java))
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.payment)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the one in front; NetworkController reads that value to choose
        // the error code it posts.
        AppController.getInstance().setCurrentActivity(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true tells the framework that up has been handled here, so it starts no parent
        // screen of its own.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
