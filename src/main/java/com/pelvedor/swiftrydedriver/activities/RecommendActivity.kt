/*
 * Shows a list of partners the driver can mark, merges it with marks kept in the local database
 * and sends the chosen ones to the server when the screen is left. onResume registers with
 * EventBus and asks for the list. The reply arrives as a JSONArray in onResponse or as an
 * ErrorModel in onError, and both hide the loading bar. Each tap writes its change to the database
 * at once. The server hears of the whole selection only in setRecommend, which onBackPressed runs.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.RecommendAdapter
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.RecommendModel
import com.pelvedor.swiftrydedriver.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import java.util.Locale

class RecommendActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend)
        init()
    }

    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)

        findViewById<TextView>(R.id.policy_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@RecommendActivity, WebActivity::class.java)
                intent.putExtra("URL", "google.com")
                intent.putExtra("title", getString(R.string.driver_profile))
                startActivity(intent)
            }
        })

    }

    override fun onPause() {
        super.onPause()
        // This pairs with the register call in onResume, so the activity holds one subscription
        // only while it is in front and gets no replies once paused.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Registration comes before the request, so even a fast reply finds a subscriber.
        EventBus.getDefault().register(this)
        if (Utils.isInternetConnected(this)) {
            findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            networkController.getRecommendations(Utils.getAuthToken(this))
        } else {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        }
    }


    @Subscribe
    fun onError(errorModel: ErrorModel) {
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        Utils.infoDialog(this, "", errorModel.message, false, true)
    }

    /**
     * Set only in onResponse. setRecommend reads it, so leaving before the first response sends
     * nothing.
     */
    lateinit var adapter: RecommendAdapter
    @Subscribe
    fun onResponse(jsonArray: JSONArray) {

        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE

        // On this screen, a row is inserted when a tap selects an item and deleted when a tap
        // unselects it, so these rows are earlier choices.
        val recoDao = AppDatabase.getDatabase(this).recommendDao()
        val localPartners = recoDao.getAllRecommend()

        val recoList: MutableList<RecommendModel> = ArrayList()
        // Every server entry starts unselected. getString and getInt throw JSONException if an
        // entry lacks "name" or "id".
        for (i in 0 until jsonArray.length()) {
            val recommendObj = jsonArray.getJSONObject(i)
            val model = RecommendModel()
            model.name = recommendObj.getString("name")
            model.id = recommendObj.getInt("id")
            model.isSelected = false
            recoList.add(model)
        }
        val list: MutableList<RecommendModel> = ArrayList()
        // Stored entries go first and server entries after, so a name that is already stored keeps
        // its stored copy. Example: stored "Ali" and server "ali" and "Sara" give the list Ali,
        // Sara.
        if (localPartners != null) {
            list.addAll(localPartners)
            list.addAll(recoList)

            // Drop server entries whose name already exists among the stored ones
            for (i in recoList.indices) {
                for (j in localPartners.indices) {
                    // Names are compared after lowercasing in the device's default locale, and
                    // name!! throws on a null name.
                    if (localPartners[j].name!!.lowercase(Locale.getDefault()) == recoList[i].name!!
                            .lowercase(Locale.getDefault())
                    ) {
                        // remove takes out only the first element equal to the server entry.
                        list.remove(recoList[i])
                    }
                }
            }
        } else {
            list.addAll(recoList)
        }
        findViewById<RecyclerView>(R.id.recommend_rv).layoutManager = LinearLayoutManager(this)
        // A tap toggles the item in this merged list and updates the database before the adapter
        // gets the list again to redraw. The position is used as an index into this same list.
        adapter = RecommendAdapter(this, object : RecommendAdapter.onItemClick {
            override fun itemClick(position: Int) {
                list[position].isSelected = !list[position].isSelected
                val item=list[position];
                if (item.isSelected) {
                    recoDao.insert(item)
                } else {
                    recoDao.delete(item)
                }
                adapter.setData(list)
            }
        })
        findViewById<RecyclerView>(R.id.recommend_rv).adapter = adapter
        adapter.setData(list)
    }

    /**
     * Builds a comma-separated string of the selected ids, so ids 4 and 9 give "4,9", and sends it
     * as the "ask_about" field. The same items become the session partner model's recommendList.
     * This reads adapter.list, so it needs onResponse to have run.
     */
    private fun setRecommend() {
        val partnerModel = sessionController().partnerModel
        // Starting from a fresh list drops earlier selections, so items that have since been
        // unselected do not stay.
        partnerModel.recommendList = ArrayList()
        val recoList = adapter.list

        val newRecoList: MutableList<RecommendModel> = ArrayList()

        for (i in recoList.indices) {
            if (recoList[i].isSelected) {
                newRecoList.add(recoList[i])
            }
        }

        val str = StringBuilder()
        for (i in newRecoList.indices) {
            str.append(newRecoList[i].id!!)
            if (i < newRecoList.size - 1) {
                str.append(",")
            }
            partnerModel.recommendList?.add(newRecoList[i])
        }

        sessionController().partnerModel = partnerModel
        networkController.updatePartnerDriverProfile(
            sessionController().driverModel.id!!,
            "ask_about",
            str.toString(), Utils.getAuthToken(this)
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The selection is sent only when a response has built the adapter. The screen then closes
     * through finish alone, without calling super.
     */
    override fun onBackPressed() {
        if (::adapter.isInitialized)
            setRecommend()
        finish()
    }
}
