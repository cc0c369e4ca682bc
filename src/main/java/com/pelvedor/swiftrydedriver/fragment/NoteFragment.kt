package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.NoteAdapter
import com.pelvedor.swiftrydedriver.models.NoteModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.fragment_note.view.*

class NoteFragment : BaseFragment() {

    // State lives in the companion, so every NoteFragment instance shares one item list, adapter
    // and root view; a newer fragment's view replaces the older one here.
    companion object {
        private var items: ArrayList<NoteModel> = ArrayList()
        internal var noteAdapter: NoteAdapter? = null
        internal var initView: View? = null
        internal var listSize = 0
        fun newInstance(data: String, noteList: List<NoteModel>): Fragment {
            val fragment = NoteFragment()
            // A new list, so a reopened screen does not show the notes twice; filled before any
            // view exists, so the adapter picks them up in setupRV.
            items = ArrayList()
            onResponse(noteList)
            val bundle = Bundle()
            bundle.putString("DATA", data)
            fragment.arguments = bundle
            return fragment
        }

        fun onResponse(noteList: List<NoteModel>) {
            // Always appends and never replaces; a refresh must clear items first or pages repeat.
            items.addAll(noteList)
            // Snapshot of the loaded total; the scroll check compares against it to decide whether
            // another page may exist.
            listSize = items.size
            noteAdapter?.setData(items)
            if (initView != null) {
                initView!!.swipe_refresh.isRefreshing = false
                initView!!.progress_bar.visibility = View.GONE
            }
        }
    }

    private lateinit var mContext: Context
    internal var pastVisibleItems: Int = 0
    internal var visibleItemCount: Int = 0
    internal var totalItemCount: Int = 0
    internal var count: Int = 0
    internal var index: Int = 0

    // Built with each view, since a layout manager serves one RecyclerView.
    private lateinit var layoutManager: LinearLayoutManager
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_note, container, false)
        init()
        return initView
    }

    private fun init() {
        this.mContext = activity!!
        initView!!.swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Clears items and index, so paging starts again from the first page.
                items = ArrayList()
                index = 0
                callService(true)
            }
        })
        // Page size; with count 50, the first scroll to the end asks for more once listSize
        // reaches 50 and index becomes 50.
        count = 50
        index = 0
        setupRV()
    }

    private fun setupRV() {
        layoutManager = LinearLayoutManager(mContext)
        initView!!.note_rv.layoutManager = layoutManager
        noteAdapter = NoteAdapter(mContext)
        initView!!.note_rv.adapter = noteAdapter
        initView!!.note_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger loading; dy is zero or negative otherwise.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    totalItemCount = layoutManager.itemCount
                    // Load the next page once the end of the list has been reached
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        // A short last page leaves listSize below count + index, which stops
                        // further requests; e.g. 50 + 50 > 73 stops after 73 items.
                        if (count + index <= listSize) {
                            index += count
                            initView!!.progress_bar.visibility = View.VISIBLE
                            callService(false)
                        }
                    }
                }
            }
        })
        // Hands over the items that newInstance may have appended before the view existed.
        noteAdapter!!.setData(items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The companion lets go of this view and its adapter, unless a newer view holds it.
        if (initView === view) {
            initView = null
            noteAdapter = null
        }
    }

    private fun callService(isRefresh: Boolean) {
        if (!Utils.isInternetConnected(mContext)) {
            Utils.infoDialog(mContext, "", getString(R.string.internet_connection_error), false, false)
            // Nothing was asked for: the indicators go, and the page may be asked for again.
            initView!!.swipe_refresh.isRefreshing = false
            initView!!.progress_bar.visibility = View.GONE
            if (!isRefresh) {
                index -= count
            }
        } else {
            if (isRefresh) {
                initView!!.swipe_refresh.isRefreshing = true
            }
            // The offset sent is items.size rather than index, so after a refresh clears items it
            // restarts at 0.
            networkController.getDriverNotes(sessionController().driverModel!!.id!!, true, items.size, Utils.getAuthToken(mContext))
        }
    }
}
