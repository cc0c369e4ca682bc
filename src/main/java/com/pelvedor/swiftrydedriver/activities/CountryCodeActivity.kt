package com.pelvedor.swiftrydedriver.activities

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.CountryCodeAdapter
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.Country
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_country_code.*

/**
 * Country picker for the phone number. The chosen country replaces the stored one in the local
 * database and RESULT_OK tells the caller to reread it; backing out leaves it unchanged.
 */
class CountryCodeActivity : BaseActivity() {

    private lateinit var countryList: List<Country>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)
        setupToolbar()
        setupRV()
    }

    private fun setupRV() {
        // Kept in a field so the clicked position indexes the same list the adapter shows.
        countryList = Utils.getCountryList(this)
        country_rv.layoutManager = LinearLayoutManager(this)
        country_rv.adapter = CountryCodeAdapter(this, countryList, object : CountryCodeAdapter.onItemClick {
            override fun itemClick(position: Int) {
                // The table keeps a single row, so inserting replaces the previous pick.
                AppDatabase.getDatabase(this@CountryCodeActivity).countryDao().insert(countryList[position])
                // Only a pick sets RESULT_OK; backing out finishes with the default
                // RESULT_CANCELED.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.select_country)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Every screen does this, so NetworkController can tell which screen is in front when it
        // picks an error code.
        AppController.getInstance().setCurrentActivity(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
