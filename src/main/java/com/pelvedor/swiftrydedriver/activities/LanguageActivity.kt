/*
 * Shows the languages the driver can list on their profile, merging locally stored choices with
 * the server's list. Each onResume registers with EventBus and requests the languages, and the
 * result comes back through one of the two subscribed handlers. Registration is dropped again in
 * onPause. A tap that selects a language inserts it into the local database, and one that
 * deselects it deletes it. Leaving by back or up sends the selected ids to the server and stores
 * them in the session's partner model.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.LanguageAdapter
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.LanguageModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_language.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray

class LanguageActivity : BaseActivity() {
    lateinit var adapter: LanguageAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        init()

    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)
        language_rv.layoutManager = LinearLayoutManager(this)
        policy_tv.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("URL", "google.com")
            intent.putExtra("title", getString(R.string.driver_profile))
            startActivity(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
        // Without a connection, no request is made and only a dialog is shown.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            // The answer arrives asynchronously through onResponse or onError below.
            networkController.getLanguages(Utils.getAuthToken(this))
        }
    }

    @Subscribe
    fun onError(errorModel: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", errorModel.message, false, true)
    }

    @Subscribe
    fun onResponse(response: JSONArray) {
        val languageDao = AppDatabase.getDatabase(this).languageDao()
        // Locally stored languages are read before the server list is merged with them.
        val languageModels: List<LanguageModel>? = languageDao.allLanguages
        val tempList = ArrayList<LanguageModel>()
        for (i in 0 until response.length()) {
            val jsonObject = response.getJSONObject(i)
            val model = LanguageModel()
            model.name = jsonObject.optString("name")
            model.symbol = jsonObject.optString("symbol")
            model.id = jsonObject.optInt("id")
            // Server entries always start unselected, while local ones keep their stored state.
            model.isSelected = false
            tempList.add(model)
        }
        val langList = ArrayList<LanguageModel>()
        if (languageModels != null) {
            langList.addAll(languageModels)
            // Local languages come first, then server ones; any server entry whose name matches a
            // local one ignoring case is removed. For example, local "English" and server
            // "english" leave only the local entry with its selection.
            langList.addAll(tempList)
            // drop server languages that are already stored locally
            for (i in tempList.indices) {
                for (j in languageModels.indices) {
                    if (languageModels[j].name!!.toLowerCase() == tempList[i].name!!.toLowerCase()) {
                        langList.remove(tempList[i])
                    }
                }
            }
        } else {
            langList.addAll(tempList)
        }
        // A fresh adapter is built on every response; its click position indexes langList
        // directly.
        adapter = LanguageAdapter(this, object : LanguageAdapter.onItemClick {
            override fun itemClick(position: Int) {
                langList[position].isSelected = !langList[position].isSelected!!
                if (langList[position].isSelected!!)
                    // Persisting on each tap keeps the table in step with the selections, so the
                    // next merge restores them.
                    languageDao.insert(langList[position])
                else
                    languageDao.delete(langList[position])
                adapter.setData(langList)
            }
        })
        language_rv.adapter = adapter
        adapter.setData(langList)
        loading_bar.visibility = View.GONE
    }

    private fun setLanguages() {
        // Nothing is sent if no response has arrived yet, since the adapter is only created in
        // onResponse.
        if (!::adapter.isInitialized) return

        val partnerModel = sessionController().partnerModel
        partnerModel.knownLanguages = ArrayList<LanguageModel>()

        val list = adapter.list
        val knownList = ArrayList<LanguageModel>()
        for (i in list.indices) {
            if (list[i].isSelected!!) {
                knownList.add(list[i])
            }
        }

        // Ids are comma-joined with no trailing comma, for example ids 2 and 5 give "2,5".
        var langIds = StringBuilder()
        for (i in knownList.indices) {
            langIds.append(knownList[i].id)
            if (i < knownList.size - 1)
                langIds.append(",")
            partnerModel.knownLanguages.add(knownList[i])
        }
        sessionController().partnerModel = partnerModel
        // Sends the joined ids as the driver's "languages" field.
        networkController.updatePartnerDriverProfile(sessionController().driverModel.id!!, "languages", langIds.toString(), Utils.getAuthToken(this))
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Saves the selection before the screen closes, both for the back button and for the up
        // arrow.
        setLanguages()
        finish()
    }
}
