/*
 * Shows each RecentTripsModel's title in a row_recent_trips row and forwards taps to the owner's
 * ClickListener. The owner maps the position back to its own list, which the adapter holds by
 * reference.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.RecentTripsModel

/**
 * Lists recent trips by title and reports row taps by position. The context may be null (a
 * fragment's context), so rows are inflated from the parent's context.
 */
class RecentTripsAdapter(private var context: Context?, private var items: ArrayList<RecentTripsModel>, private var listener: ClickListener) : RecyclerView.Adapter<RecentTripsAdapter.MyHolder>() {

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // The parent's context is never null, unlike the stored one, and it carries the
        // RecyclerView's theme.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_recent_trips, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        // The count is read from the list as it stands, so the owner must notify the adapter after
        // changing the list.
        return items.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.titleTV.text = items[position].title
        // Binding the listener anew each time keeps a recycled row's tap tied to the position it
        // now shows.
        holder.rootClick(position, listener)
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val titleTV = view.findViewById<TextView>(R.id.title_tv)

        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }
}
