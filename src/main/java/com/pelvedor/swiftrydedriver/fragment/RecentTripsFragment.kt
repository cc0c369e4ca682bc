/*
 * Shows a vertical scrolling list of recent trips, with a fallback layout when there are none.
 * onCreateView inflates the layout, takes the host activity as context, then setupRV attaches a
 * layout manager and a RecentTripsAdapter bound to the items list, and finally fills that list.
 * The adapter holds the same list instance, so changes made to items reach the screen only after
 * notifyDataSetChanged.
 */
package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.RecentTripsAdapter
import com.pelvedor.swiftrydedriver.models.RecentTripsModel

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_recent_trips.view.*

class RecentTripsFragment : BaseFragment() {

    private lateinit var mLinearManager: LinearLayoutManager
    // Mutated in place and never reassigned, because the adapter keeps a reference to this exact
    // list.
    private val items = ArrayList<RecentTripsModel>()
    private lateinit var recentTripsAdapter: RecentTripsAdapter
    private lateinit var initView: View
    private lateinit var mContext: Context

    companion object {
        /**
         * Stores data in the arguments Bundle under the "DATA" key, which the framework keeps when
         * it recreates the fragment; the shown code never reads it back.
         */
        fun newInstance(data: String): Fragment {
            val fragment = RecentTripsFragment()
            val args = Bundle()
            args.putString("DATA", data)
            fragment.arguments = args
            return fragment
        }
    }

    // setupRV reaches the RecyclerView through initView, so it must run after inflation. setData
    // inside setupRV also needs recentTripsAdapter to be assigned first.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_recent_trips, container, false)
        init()
        initViews()
        setupRV()
        return initView
    }

    private fun init() {
        // The !! throws a NullPointerException if the fragment has no host activity at this point.
        mContext = activity!!
    }

    private fun setupRV() {
        // Tells RecyclerView that changes to the item content do not change its own size, so it
        // can skip re-measuring itself.
        initView.recent_trips_rv.setHasFixedSize(true)
        mLinearManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        initView.recent_trips_rv.layoutManager = mLinearManager
        recentTripsAdapter = RecentTripsAdapter(context, items, object : RecentTripsAdapter.ClickListener {
            override fun onRootClick(position: Int) {

            }
        })
        initView.recent_trips_rv.adapter = recentTripsAdapter
        setData()
    }

    // Fills the list with sample trips and toggles the empty-state view
    private fun setData() {
        // The inclusive range 0..19 adds 20 entries, to a list that a retained fragment's
        // earlier view may have filled.
        items.clear()
        for (i in 0..19) {
            items.add(RecentTripsModel().apply {
                title = "Great ride"
            })
        }
        // Uses a full refresh because the whole list was cleared and rebuilt.
        recentTripsAdapter.notifyDataSetChanged()
        // The list and no_data_ll are shown one at a time. GONE removes the hidden view from
        // layout rather than just blanking it.
        if (items.isEmpty()) {
            initView.no_data_ll.visibility = View.VISIBLE
            initView.recent_trips_rv.visibility = View.GONE

        } else {
            initView.no_data_ll.visibility = View.GONE
            initView.recent_trips_rv.visibility = View.VISIBLE
        }
    }

    private fun initViews() {

    }

}
