/*
 * Shows the signed-in driver's balance and a paged list of posted transactions. On create it asks
 * for the first page at offset 0. Replies come back on the default EventBus to getDriverBalance or
 * onError, which reach this activity only between onResume and onPause. Each reply appends its
 * rows to list, updates listSize and refreshes the adapter. The scroll listener asks for the next
 * page at offset listSize once the last row is on screen, and tapping a row serializes it with
 * Gson and opens TransactionDetailActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.BalanceAdapter
import com.pelvedor.swiftrydedriver.models.BalanceModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_balance.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

class BalanceActivity : BaseActivity() {
    /**
     * Holds every transaction row received so far; pages are appended, never replaced, and the
     * adapter reads this same list.
     */
    private val list = ArrayList<BalanceModel>()
    /**
     * Page size, used only in the paging check; index is the offset of the last page asked for and
     * listSize the number of rows actually received.
     */
    private var count = 0
    private var index = 0
    private var listSize = 0
    private lateinit var mLinearManager: LinearLayoutManager
    private var pastVisibleItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    lateinit var adapter: BalanceAdapter
    private var fromSummary = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance)
        init()
    }

    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        val ab = getSupportActionBar()
        if (ab != null) {
            ab.setTitle(getString(R.string.activity))
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }
        count = 100
        index = 0
        // When true, the balance header is hidden and only the transaction list shows.
        fromSummary = intent.getBooleanExtra("from", false)
        if (fromSummary) {
            balance_ll.visibility = View.GONE
        }
        if (!Utils.isInternetConnected(this))
            Utils.infoDialog(
                this,
                "",
                getString(R.string.internet_connection_error),
                false,
                true
            )
        else {
            loading_bar.visibility = View.VISIBLE
            // The first page always starts at offset 0; whichever subscriber gets the reply hides
            // the spinner again.
            networkController.getDriverBalance(sessionController().getDriverModel().getId()!!, 0, Utils.getAuthToken(this@BalanceActivity))

        }
        mLinearManager = LinearLayoutManager(this)
        balance_rv.layoutManager = mLinearManager
        balance_rv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Both handlers open the same detail screen with the row as JSON; they differ only in the
        // cash flag and the type label.
        adapter = BalanceAdapter(list, object : BalanceAdapter.onItemClick {
            override fun cashClick(position: Int) {
                val model = list.get(position)
                val s = Gson().toJson(model)
                val intent = Intent(this@BalanceActivity, TransactionDetailActivity::class.java)
                intent.putExtra("object", s)
                intent.putExtra("cash", true)
                intent.putExtra("type", getString(R.string.cash_collected))
                startActivity(intent)
            }

            override fun goClick(position: Int) {
                val model = list.get(position)
                val s = Gson().toJson(model)
                val intent = Intent(this@BalanceActivity, TransactionDetailActivity::class.java)
                intent.putExtra("object", s)
                intent.putExtra("cash", false)
                intent.putExtra("type", getString(R.string.go))
                startActivity(intent)
            }
        })
        balance_rv.adapter = adapter
        balance_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = mLinearManager.childCount
                    pastVisibleItems = mLinearManager.findFirstVisibleItemPosition()
                    totalItemCount = mLinearManager.itemCount

                    // True when the last row is on screen: for example, 100 rows, with the first
                    // visible at 92 and 8 visible, gives 100 >= 100.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        //reach bottom edge of list

                        if (count + index <= listSize) {
                            // The offset is advanced only when the request is sent, so a scroll
                            // while offline can ask again.
                            if (!Utils.isInternetConnected(this@BalanceActivity))
                                Utils.infoDialog(
                                    this@BalanceActivity,
                                    "",
                                    getString(R.string.internet_connection_error),
                                    false,
                                    false
                                )
                            else {
                                // With count 100, after a full first page index becomes 100 and
                                // listSize 100, so 200 <= 100 fails and further scrolls send
                                // nothing until the reply arrives. A short page such as 40 rows
                                // leaves listSize 140, which stops paging for good.
                                index += count
                                progress_bar.visibility = View.VISIBLE
                                networkController.getDriverBalance(
                                    sessionController().getDriverModel().getId()!!,
                                    listSize,
                                    Utils.getAuthToken(this@BalanceActivity)
                                )
                            }
                        }

                    }
                }


            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Replies posted while the activity is paused are not delivered here, since it is
        // unregistered until onResume.
        EventBus.getDefault().unregister(this);
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this;
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        // Both spinners are hidden, so a failed first load and a failed page load end the same way
        // before the message shows.
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true);
    }

    @Subscribe
    @Throws(JSONException::class)
    fun getDriverBalance(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        progress_bar.visibility = View.GONE
        val currency = jsonObject.getString("currency")
        // The label is the currency string placed directly before the amount, with nothing between
        // them.
        balance_tv.setText(currency + jsonObject.getString("remaining_balance"))
        val jsonArray = jsonObject.getJSONArray("posted_transactions")
        for (i in 0 until jsonArray.length()) {
            val model = Gson().fromJson(jsonArray.getJSONObject(i).toString(), BalanceModel::class.java)
            // The currency comes from the top level of the reply and is copied onto each row.
            model.currency = currency
            list.add(model)
        }
        // The paging check and the next offset follow the rows held.
        listSize = list.size
        // An empty first reply hides the list and shows the no-data view; a later empty page
        // leaves list non-empty, so the view stays as it was.
        if (list.size > 0) {
            adapter.notifyDataSetChanged()
            no_data_rl.visibility = View.GONE
        } else {
            no_data_rl.visibility = View.VISIBLE
            balance_rv.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Only finishes the activity, so both the up button and back close this screen.
        finish()
    }

}
