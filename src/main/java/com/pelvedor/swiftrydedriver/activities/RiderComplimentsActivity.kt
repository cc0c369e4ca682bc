/*
 * Shows the driver's compliments as two tabs, badges and notes, after fetching both from the
 * server one after the other. initView sends the compliments request, and the results come back as
 * EventBus events, which this activity receives only between onResume and onPause.
 * onComplimentResponse keeps the compliments array and then asks for notes. onStartNoteResponse
 * parses those notes and builds the tabs, so the pager is set up only after both requests have
 * answered.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.PagerAdapter
import com.pelvedor.swiftrydedriver.fragment.BadgesFragment
import com.pelvedor.swiftrydedriver.fragment.NoteFragment
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.NoteModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_rider_compliments.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

class RiderComplimentsActivity : BaseActivity() {
    /**
     * Compliments array from the last compliments response; it is given to the badges fragment
     * when the tabs are built.
     */
    var jsonArray: JSONArray = JSONArray()
    /**
     * Notes parsed from the notes response. Its size is sent as the offset of the notes request,
     * so the offset is 0 while the list is still empty.
     */
    var notesList: ArrayList<NoteModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rider_compliments)
        initView()
    }

    private fun initView() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.rider_compliments)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (!Utils.isInternetConnected(this))
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        else {
            loading_bar.visibility = View.VISIBLE
            // The loading bar stays visible until the notes response has been parsed or an error
            // arrives.
            networkController.getDriverCompliments(sessionController().driverModel.id!!, false, Utils.getAuthToken(this))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        this@RiderComplimentsActivity.finish()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this@RiderComplimentsActivity
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onComplimentResponse(jsonObject: JSONObject) {
        jsonArray = jsonObject.getJSONArray("compliments")
        // Notes are requested only after compliments have arrived, so both lists are filled when
        // setupTabs runs.
        networkController.getDriverNotes(sessionController().driverModel.id!!, false, notesList.size, Utils.getAuthToken(this))
    }

    @Subscribe
    fun onStartNoteResponse(value: String) {
        // A new list replaces the old one, so a list already given to a fragment is not changed.
        notesList = ArrayList()

        val array = JSONObject(value).getJSONArray("notes")

        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val gson = Gson()
            // Each element is turned back into JSON text and mapped onto NoteModel by Gson.
            val noteModel = gson.fromJson(obj.toString(), NoteModel::class.java)
            notesList.add(noteModel)
        }
        setupTabs()

        loading_bar.visibility = View.GONE
    }

    @Subscribe
    fun notesResponse(notes: List<NoteModel>) {
        // Later note results go to the fragment's static handler, not to this activity's list.
        NoteFragment.onResponse(notes)
    }

    @Subscribe
    fun badgeResponse(jsonArray: JSONArray) {
        BadgesFragment.onResponse(jsonArray)
    }

    private fun setupTabs() {
        tab_layout.tabGravity = TabLayout.GRAVITY_FILL
        val fragmentsList = ArrayList<Fragment>()
        fragmentsList.add(BadgesFragment.newInstance(getString(R.string.badges), jsonArray))
        // Tab order follows this list: badges first, then notes.
        fragmentsList.add(NoteFragment.newInstance(getString(R.string.notes), notesList))

        val adapter = PagerAdapter(supportFragmentManager, fragmentsList)
        pager.adapter = adapter

        tab_layout.setupWithViewPager(pager)
    }
}
