/*
 * Shows the driver's earnings summary and a list of quests, with rows that open other screens.
 * onCreateView inflates the layout, then init either shows an offline dialog or starts the
 * earnings request and wires the click handlers, then setupRV hands the shared items list to a
 * QuestAdapter. Results come in through EventBus subscribers, which are registered only between
 * onResume and onPause: onResponse fills the text views and appends quests to items, while onError
 * only hides the loading bar. The companion object hands out one cached instance.
 */
package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.activities.BalanceActivity
import com.pelvedor.swiftrydedriver.activities.InvitationsActivity
import com.pelvedor.swiftrydedriver.activities.PastWeeksActivity
import com.pelvedor.swiftrydedriver.activities.PromotionDetailActivity
import com.pelvedor.swiftrydedriver.activities.PromotionsActivity
import com.pelvedor.swiftrydedriver.activities.TripHistoryActivity
import com.pelvedor.swiftrydedriver.adapter.QuestAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.QuestModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class EarningFragment : BaseFragment()
{

    private lateinit var initView: View

    private lateinit var mContext: Context

    private lateinit var questAdapter: QuestAdapter

    private var items: ArrayList<QuestModel> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {

        initView = inflater.inflate(R.layout.fragment_earning, container, false)

        mContext = activity!!

        init()

        setupRV()

        return initView
    }


    private fun init()
    {

        // items must be replaced here, before setupRV runs, because the adapter is built from this
        // exact list reference and onResponse adds to it later.
        items = ArrayList()

        if (!Utils.isInternetConnected(mContext))
        {
            Utils.infoDialog(mContext, "", getString(R.string.internet_connection_error), false, false)
        }
        else
        {
            // The loading bar stays visible until onResponse or onError sets it back to GONE.
            initView.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            networkController.getDriverEarnings(sessionController().getDriverModel()!!.id!!, Utils.getAuthToken(mContext));
        }

        initView.findViewById<RelativeLayout>(R.id.next_rl).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View?)
                {
                    val intent = Intent(context, PastWeeksActivity::class.java)
                    context?.startActivity(intent)
                }
            })

        initView.findViewById<LinearLayout>(R.id.invitations_ll).setOnClickListener{
            val intent = Intent(context, InvitationsActivity::class.java)
            startActivity(intent)
        }

        initView.findViewById<LinearLayout>(R.id.promotions_ll).setOnClickListener{
            val intent = Intent(context, PromotionsActivity::class.java)
            startActivity(intent)
        }

        initView.findViewById<RelativeLayout>(R.id.trips_rl).setOnClickListener{
            val intent = Intent(activity, TripHistoryActivity::class.java)
            startActivity(intent)
        }

        initView.findViewById<RelativeLayout>(R.id.balance_rl).setOnClickListener{
            val intent = Intent(activity, BalanceActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupRV()
    {

        initView.findViewById<RecyclerView>(R.id.quest_rv).setHasFixedSize(true)
        initView.findViewById<RecyclerView>(R.id.quest_rv).layoutManager = LinearLayoutManager(mContext)

        // Position indexes straight into items, so the adapter and this listener must keep working
        // on the same list.
        questAdapter = QuestAdapter(mContext, items, object: QuestAdapter.ClickListener{
            override fun onRootClick(position: Int)
            {
                val intent = Intent(activity, PromotionDetailActivity::class.java)
                intent.putExtra("questId", items[position].quest_id!!)
                activity?.startActivity(intent)
            }
        })
        initView.findViewById<RecyclerView>(R.id.quest_rv).adapter = questAdapter
    }

    override fun onPause()
    {
        super.onPause()

        // Unregistering here pairs with the register in onResume, so events are handled only while
        // the fragment is resumed.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume()
    {
        super.onResume()

        EventBus.getDefault().register(this)
    }


    /**
     * Only the loading bar is reset here; the text views keep whatever they showed before.
     */
    @Subscribe
    fun onError(model: ErrorModel)
    {
        initView.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
    }

    /**
     * Each response appends to items rather than replacing them, so a response with 3 quests on an
     * empty list fills positions 0 to 2. items is only emptied in init.
     */
    @Subscribe
    fun onResponse(jsonObject: JSONObject)
    {

        // org.json's getString throws JSONException if a key is absent, so all four keys must be
        // present.
        initView.findViewById<TextView>(R.id.invitations_tv).text = jsonObject.getString("invitation_text")
        initView.findViewById<TextView>(R.id.trips_tv).text = jsonObject.getString("trips_taken")
        initView.findViewById<TextView>(R.id.earning_tv).text = jsonObject.getString("weekly_payment")
        initView.findViewById<TextView>(R.id.balance_tv).text = jsonObject.getString("balance_amount")

        val quests = jsonObject.getJSONArray("quests")

        for (i in 0 until quests.length())
        {
            items.add(Gson().fromJson(quests.getJSONObject(i).toString(), QuestModel::class.java))
        }

        // The adapter is told about the new rows only after the whole loop has finished, so it
        // redraws once for the batch.
        questAdapter.notifyDataSetChanged()

        initView.findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
    }

    companion object
    {
        private var earningInstance: EarningFragment? = null

        // The first call creates the fragment and every later call returns that same object,
        // because nothing in this class resets earningInstance.
        fun getInstance(): EarningFragment
        {

            if (earningInstance == null)
            {
                earningInstance = EarningFragment()
            }

            return earningInstance!!
        }
    }
}
