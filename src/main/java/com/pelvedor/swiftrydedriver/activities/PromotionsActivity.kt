/*
 * Shows the driver's current promotion quests in a horizontal list and links to the quest history.
 * initViews asks networkController for the promotions and wires the history link. The reply
 * arrives on the event bus in getPromotions, which appends it to promotionQuestItems (the list the
 * adapter was built on) and refreshes the adapter. Tapping a quest opens PromotionDetailActivity
 * with its quest_id.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.PromotionQuestAdapter
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.PromotionQuestModel
import com.pelvedor.swiftrydedriver.utils.Utils
import org.greenrobot.eventbus.Subscribe

class PromotionsActivity : BaseActivity() {


    private lateinit var promotionQuestAdapter: PromotionQuestAdapter


    /**
     * Shared with promotionQuestAdapter. Only getPromotions adds to it, and nothing here clears
     * it.
     */
    private val promotionQuestItems = ArrayList<PromotionQuestModel>()

    private lateinit var mLinearManager: LinearLayoutManager



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_promotions)

        initViews()
        setupPromotionQuestRV()

    }



    private fun initViews() {

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(getString(R.string.promotions))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a connection nothing is requested and the list stays empty. The history link
        // below is wired either way.
        if(!Utils.isInternetConnected(this)){
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        }else{
            // loading_bar stays visible until a reply or error arrives, and onPause reads it to
            // decide whether to keep listening.
            findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            networkController.getPromotions(sessionController().getDriverModel().id!!,
                Utils.getAuthToken(this))
        }

        findViewById<LinearLayout>(R.id.previous_quest_ll).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(this@PromotionsActivity, PromotionHistoryActivity::class.java))
            }
        })

    }



    private fun setupPromotionQuestRV(){

        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        findViewById<RecyclerView>(R.id.promotion_quest_rv).setHasFixedSize(true)

        // Horizontal list, with dividers between its items.
        mLinearManager = LinearLayoutManager(this@PromotionsActivity,  LinearLayoutManager.HORIZONTAL, false)

        findViewById<RecyclerView>(R.id.promotion_quest_rv).apply {
            layoutManager = mLinearManager
            addItemDecoration(DividerItemDecoration(this@PromotionsActivity, DividerItemDecoration.HORIZONTAL))

            promotionQuestAdapter = PromotionQuestAdapter(this@PromotionsActivity,
                promotionQuestItems, object : PromotionQuestAdapter.ClickListener {
                    override fun onRootClick(position: Int) {
                        val intent = Intent(this@PromotionsActivity, PromotionDetailActivity::class.java)
                        // The position is looked up in promotionQuestItems, the list the adapter
                        // was given.
                        intent.putExtra("questId", promotionQuestItems[position].quest_id)
                        startActivity(intent)
                    }
                })

            adapter = promotionQuestAdapter
        }

    }

    //region LifeCycleEvents===========================>>
    override fun onPause() {
        super.onPause()
        // Promotions asked for before the pause still come here.
        leaveBus(findViewById<RelativeLayout>(R.id.loading_bar).visibility == View.VISIBLE)
    }

    /**
     * Current activity is recorded and the bus joined on every resume, matching leaveBus in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        joinBus()
    }
    //endregion LifeCycle Events

    //region EventBusEvents=====================================>>
    @Subscribe
    fun onError(model: ErrorModel) {
        // Clears the spinner and leaves the bus if the activity was paused while waiting, then
        // shows the server's message.
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        leaveBusIfPaused()
        Utils.infoDialog(this, "", model.message, false, true)
    }


    @Subscribe
    fun getPromotions(list : List<PromotionQuestModel>) {
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        leaveBusIfPaused()

        // Appended rather than replaced. An empty reply shows no empty-state view here, unlike the
        // history screen.
        promotionQuestItems.addAll(list)

        promotionQuestAdapter.notifyDataSetChanged()
    }

    //endregion EventBusEvents

    //region Utilities=====================>>
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back and the toolbar up arrow both just finish the activity.
     */
    override fun onBackPressed() {
        finish()
    }
    //endregion
}
