/*
 * Shows one quest, identified by the "questId" extra (0 if absent), with its earning tiers in a
 * list and a trip progress bar. setupRV builds the list and, if online, shows the loading bar and
 * asks networkController for the quest details. The reply comes back later over EventBus as a
 * JSONObject (onResponse) or an ErrorModel (onError). These reach this activity only while it is
 * resumed, because it registers in onResume and unregisters in onPause. onResponse fills the text
 * views, converts each earning_details entry into an ExtraPaymentModel with Gson and gives the
 * list to the adapter.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.ExtraPaymentAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.ExtraPaymentModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_promotion_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class PromotionDetailActivity : BaseActivity() {

    private lateinit var mLinearManager: LinearLayoutManager
    /**
     * onResponse appends to this list, and only setupRV replaces it with an empty one.
     */
    private var items = arrayListOf<ExtraPaymentModel>()
    private var questId = 0
    private lateinit var extraPaymentAdapter: ExtraPaymentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion_detail)
        questId = intent.getIntExtra("questId",0)
        setupToolbar()
        setupRV()
    }

    private fun setupToolbar(){
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.promotion_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun setupRV(){
        extra_payments_rv.setHasFixedSize(true)
        mLinearManager = LinearLayoutManager(this@PromotionDetailActivity, RecyclerView.VERTICAL, false)
        extra_payments_rv.layoutManager = mLinearManager
        extra_payments_rv.addItemDecoration(DividerItemDecoration(this@PromotionDetailActivity, DividerItemDecoration.VERTICAL))
        extraPaymentAdapter = ExtraPaymentAdapter(this@PromotionDetailActivity, object: ExtraPaymentAdapter.ClickListener{
            override fun onRootClick(position: Int) {

            }
        })
        extra_payments_rv.adapter = extraPaymentAdapter
        items = ArrayList()

        // When offline, only a dialog is shown: no request is made and the loading bar stays
        // hidden.
        if(!Utils.isInternetConnected(this@PromotionDetailActivity))
            Utils.infoDialog(this@PromotionDetailActivity,
                "",
                getString(R.string.internet_connection_error),
                false,
                true)
        else {
            loading_bar.visibility = View.VISIBLE
            // Nothing is returned here; the outcome is posted on EventBus and handled by
            // onResponse or onError.
            networkController.getQuestDetails(sessionController().getDriverModel().id!!, questId, Utils.getAuthToken(this@PromotionDetailActivity))
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this@PromotionDetailActivity)
        EventBus.getDefault().register(this@PromotionDetailActivity)
    }

    /**
     * EventBus picks the handler by parameter type, so any ErrorModel posted while this activity
     * is resumed lands here. Because it touches views, it must be posted from the main thread.
     */
    @Subscribe
    fun onError(model : ErrorModel){
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this@PromotionDetailActivity,"", model.message, false, true)
    }

    @Subscribe
    fun onResponse(jsonObject : JSONObject){
        loading_bar.visibility = View.GONE
        // getString throws JSONException if quest_title or either date is missing, whereas
        // optString yields "" for a missing description.
        quest_title_tv.text = jsonObject.getString("quest_title")
        start_date_tv.text = " "+jsonObject.getString("start_date")
        end_date_tv.text = " "+jsonObject.getString("end_date")
        quest_desc_tv.text = jsonObject.optString("quest_description")
        // optString turns a JSON null into the text "null", so a note is shown only when it is
        // non-empty and not that text; otherwise its view is hidden.
        if(jsonObject.optString("note")!=null && jsonObject.optString("note").isNotEmpty() && !jsonObject.optString("note").equals("null", ignoreCase = true))
            quest_note_tv.text = jsonObject.optString("note")
        else
            quest_note_tv.visibility = View.GONE
        // optInt gives 0 when completed_trips is absent. With 12 trips the label reads "12 " plus
        // the lower-cased trips string.
        val completedTrips : Int = jsonObject.optInt("completed_trips")
        completed_trips_tv.text = completedTrips.toString()+" "+getString(R.string.trips).toLowerCase()
        val mArray = jsonObject.getJSONArray("earning_details")
        for(i in 0 until mArray.length()){
            val mObj = mArray.getJSONObject(i)
            // Each tier object is re-serialised and mapped onto ExtraPaymentModel by Gson field
            // names.
            val model : ExtraPaymentModel = Gson().fromJson(mObj.toString(), ExtraPaymentModel::class.java)
            items.add(model)
        }

        // The last tier's trip_limit becomes the bar maximum, so with a limit of 50 and 20 trips
        // completed the bar shows 20/50; with no tiers the maximum stays as it is.
        val lastItem = items.lastOrNull()
        if (lastItem != null)
            trips_pb.max = lastItem.trip_limit!!.toInt()
        trips_pb.progress = completedTrips
        extraPaymentAdapter.setData(items)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Closes the activity directly instead of using the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }
}
