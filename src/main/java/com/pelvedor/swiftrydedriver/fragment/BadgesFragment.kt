package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.activities.ComplimentDetailActivity
import com.pelvedor.swiftrydedriver.adapter.BadgesAdapter
import com.pelvedor.swiftrydedriver.models.ComplementsModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_badges.view.*

import org.json.JSONArray

/**
 * The Badges tab of the rider compliments screen: every compliment badge with how often it was
 * received. Pull to refresh asks for the list again; the host activity relays the reply to
 * onResponse.
 */
class BadgesFragment : BaseFragment() {

    // State lives in the companion, as in NoteFragment, so the activity's relay reaches the list and
    // view of the fragment currently shown.
    companion object {
        // One list object for good: BadgesAdapter keeps the list it is given, so replies refill it
        // in place.
        private val items: ArrayList<ComplementsModel> = ArrayList()
        /**
         * Null until setupRV runs; onResponse before then only fills items.
         */
        internal var badgesAdapter: BadgesAdapter? = null
        /**
         * The most recently inflated view; onResponse stops its refresh spinner through it.
         */
        internal var initView: View? = null

        fun newInstance(data: String, compliments: JSONArray): Fragment {
            val fragment = BadgesFragment()
            // Fills items before any view exists; setupRV hands them to the adapter.
            onResponse(compliments)
            val bundle = Bundle()
            bundle.putString("DATA", data)
            fragment.arguments = bundle
            return fragment
        }

        fun onResponse(jsonArray: JSONArray) {
            // The compliments call takes no offset and always returns the whole list, so each reply
            // replaces the items rather than appending to them.
            items.clear()
            for (i in 0 until jsonArray.length()) {
                // One ComplementsModel per array element, kept in the reply's order.
                items.add(Gson().fromJson(jsonArray.getJSONObject(i).toString(), ComplementsModel::class.java))
            }
            badgesAdapter?.notifyDataSetChanged()
            if (initView != null) {
                initView!!.swipe_refresh.isRefreshing = false
            }
        }
    }

    private lateinit var mContext: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_badges, container, false)
        init()
        return initView
    }

    private fun init() {
        // activity!! throws if the fragment is detached; onCreateView only runs while it is
        // attached.
        this.mContext = activity!!
        initView!!.swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callService()
            }
        })
        setupRV()
    }

    private fun setupRV() {
        // Three badges per row.
        initView!!.badges_rv.layoutManager = GridLayoutManager(mContext, 3)
        badgesAdapter = BadgesAdapter(mContext, items, object : BadgesAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                val intent = Intent(mContext, ComplimentDetailActivity::class.java)
                // The model goes into the intent whole, so ComplementsModel has to stay Parcelable
                // or Serializable for this putExtra to compile.
                intent.putExtra("complement", items[position])
                startActivity(intent)
            }
        })
        initView!!.badges_rv.adapter = badgesAdapter
    }

    private fun callService() {
        if (!Utils.isInternetConnected(mContext)) {
            // Stops the spinner the swipe started, since no reply will come to stop it.
            initView!!.swipe_refresh.isRefreshing = false
            Utils.infoDialog(mContext, "", getString(R.string.internet_connection_error), false, false)
        } else {
            initView!!.swipe_refresh.isRefreshing = true
            // The true flag makes the reply a JSONArray, which RiderComplimentsActivity.badgeResponse
            // passes to onResponse.
            networkController.getDriverCompliments(sessionController().driverModel!!.id!!, true, Utils.getAuthToken(mContext))
        }
    }
}
