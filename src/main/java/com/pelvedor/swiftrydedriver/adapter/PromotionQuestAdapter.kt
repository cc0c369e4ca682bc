/*
 * Lists promotion quests in a RecyclerView, each row showing the time window, the current fare,
 * the trip counts and a progress bar of completed over total trips. Trip counts arrive as strings
 * and are parsed to integers for the bar. Each bind sets a row click that reports the bound
 * position to the caller's ClickListener.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.PromotionQuestModel

class PromotionQuestAdapter (private var context: Context,
                             private var items: ArrayList<PromotionQuestModel>,
                             private var listener: ClickListener): RecyclerView.Adapter<PromotionQuestAdapter.MyHolder>() {

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.row_promotion_quest, parent, false)
        return MyHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]

        holder.timeTV.text = model.start_date_time + " - " + model.end_date_time
        holder.costTV.text = model.current_progress_fare
        // The remaining count comes straight from the model rather than being computed. For
        // example, remaining_trips "6" and total_trips "10" give "6", the left_for text, then
        // "10".
        holder.remainingTV.text = model.remaining_trips +
                " " + context.getString(R.string.left_for) + " " + model.total_trips
        holder.tripsTV.text = model.completed_trips
        // Max is set before progress so that progress is clamped against this quest's total, not a
        // stale one from a recycled row. With total "10" and completed "4" the bar is 40% full.
        // Either string, if it is not a plain integer, makes parseInt throw NumberFormatException.
        holder.progressBar.max = Integer.parseInt(model.total_trips)
        holder.progressBar.progress = Integer.parseInt(model.completed_trips)
        holder.currentTV.text = context.getString(R.string.completed_trips) + " " +
                model.completed_trips
        holder.totalTV.text = context.getString(R.string.total_trips) + " " + model.total_trips

        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var timeTV = view.findViewById<TextView>(R.id.time_tv)
        var costTV = view.findViewById<TextView>(R.id.cost_tv)
        var remainingTV = view.findViewById<TextView>(R.id.remaining_tv)
        var tripsTV = view.findViewById<TextView>(R.id.trips_tv)
        var progressBar = view.findViewById<ProgressBar>(R.id.trips_pb)
        var currentTV = view.findViewById<TextView>(R.id.current_tv)
        var totalTV = view.findViewById<TextView>(R.id.total_tv)

        /**
         * Each bind replaces the previous listener, so a recycled holder reports only the position
         * it was last bound with.
         */
        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    listener.onRootClick(position)
                }
            })
        }
    }
}
