/*
 * Shows BoostCalenderModel rows with a title, a subtitle and a marker shown only on the selected
 * row, and groups them under sticky day headers through StickyRecyclerHeadersAdapter. MyHolder is
 * used for both rows and headers, built from different layouts. A tap sends the row index to
 * ClickListener. The adapter never changes items itself, so the caller must change selected and
 * notify it before the marker moves. Header ids come from the day's hash: with rows 0 and 1 on
 * "Mon" and row 2 on "Tue", headers appear above rows 0 and 2, provided each day's rows sit next
 * to each other.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.BoostCalenderModel
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

class BoostCalenderAdapter(private val context: Context?, private val items: ArrayList<BoostCalenderModel>, private val listener: ClickListener) :
        RecyclerView.Adapter<BoostCalenderAdapter.MyHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Rows of one day share one header.
     */
    override fun getHeaderId(position: Int): Long {
        // items are grouped under a header by their day
        return items[position].day.hashCode().toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.view_header, parent, false)
        return MyHolder(view)
    }

    /**
     * Casts itemView straight to TextView, so the root of view_header must be a TextView. The
     * header text is the day of the row at position.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder?.itemView as TextView).text = items[position].day
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_boost_calender, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.text = model.title
        holder.subtitletTV.text = model.subtitle

        // Both branches set visibility because holders are recycled, and a reused view would
        // otherwise keep the previous row's marker.
        if (model.selected)
            holder.selectV.visibility = View.VISIBLE
        else
            holder.selectV.visibility = View.GONE

        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var titleTV = view.findViewById<TextView>(R.id.title_tv)
        var subtitletTV = view.findViewById<TextView>(R.id.subtitle_tv)
        var selectV = view.findViewById<View>(R.id.selected_v)

        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }
}
