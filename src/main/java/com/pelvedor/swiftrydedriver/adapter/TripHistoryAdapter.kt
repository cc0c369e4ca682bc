/*
 * Shows a driver's past trips as rows in a RecyclerView, each with date, car type, fare and a
 * status label, and forwards row taps to the caller's ClickListener as the row position.
 * onCreateViewHolder inflates a row, and onBindViewHolder fills it from the item at that position.
 * Binding also re-registers the tap handler, so taps report the position the row was last bound
 * to.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.TripHistoryModel

class TripHistoryAdapter(private var context: Context, private var items: ArrayList<TripHistoryModel>, private var listener: ClickListener) : RecyclerView.Adapter<TripHistoryAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.row_trip_history, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Status is picked from the numeric trip_status: 1 accepted, 2 rejected, 3 completed, 4
     * cancelled. Any other value, such as 0 or 5, falls through to pending, so every bind sets the
     * label and a recycled row never keeps an old status.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = items[position]
        holder.dateTimeTV.text = item.trip_date
        holder.typeTV.text = item.car_type
        // Currency and fare are concatenated with no separator, currency first.
        holder.costTV.text = item.currency + item.fare

        if (item.trip_status == 4) {
            holder.statusTV.text = context.getString(R.string.cancelled)
        } else if(item.trip_status == 1) {
            holder.statusTV.text = context.getString(R.string.accepted)
        }else if(item.trip_status == 2) {
            holder.statusTV.text = context.getString(R.string.rejected)
        } else if(item.trip_status == 3) {
            holder.statusTV.text = context.getString(R.string.completed)
        }else{
            holder.statusTV.text = context.getString(R.string.pending)

        }

        // Called on every bind so a recycled row replaces its old click handler with one for its
        // new position.
        holder.rootClick(position, listener)

    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val dateTimeTV = view.findViewById<TextView>(R.id.date_time_tv)
        val typeTV = view.findViewById<TextView>(R.id.vehicle_name_tv)
        val costTV = view.findViewById<TextView>(R.id.cost_tv)
        val statusTV = view.findViewById<TextView>(R.id.status_tv)

        /**
         * The position is captured when the row is bound, not looked up when it is tapped.
         */
        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.onRootClick(position)
                }


            })
        }

    }

}
