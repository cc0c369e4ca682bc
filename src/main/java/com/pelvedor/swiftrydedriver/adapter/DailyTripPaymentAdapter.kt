/*
 * Binds a fixed list of GraphModel entries into daily_trip_item_row rows, one row per entry,
 * showing date, trip count and earnings. The list and the click listener come in through the
 * constructor and are never replaced, so the row count is always list.size. Each bind also makes a
 * row tap report the bound position to onItemClick.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.GraphModel

class DailyTripPaymentAdapter(val context: Context,val list: List<GraphModel>,val listner: onItemClick): RecyclerView.Adapter<DailyTripPaymentAdapter.viewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val myView = LayoutInflater.from(parent.context).inflate(R.layout.daily_trip_item_row, parent, false)
        return viewHolder(myView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val model = list.get(position)
        holder.dateTV.text=model.date
        // Trip count, a space, then the localized trips string, e.g. trips_taken 3 gives "3 "
        // followed by that string.
        holder.tripsTV.text="${model.trips_taken} ${context.getString(R.string.trips)}"
        // Currency and amount joined by one space, currency first.
        holder.earningTV.text="${model.currency} ${model.earning}"

        holder.onBind(position,listner)
    }

    interface onItemClick{
        fun onClick(position:Int)
    }

    class viewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val dateTV = itemView.findViewById<TextView>(R.id.date_tv)
        val tripsTV = itemView.findViewById<TextView>(R.id.trips_tv)
        val earningTV = itemView.findViewById<TextView>(R.id.earning_tv)

        /**
         * The listener is set again on every bind, so a recycled row reports its newest position,
         * not the one it first showed.
         */
        fun onBind(position: Int,listner: onItemClick){
            itemView.setOnClickListener { listner.onClick(position) }
        }
    }
}
