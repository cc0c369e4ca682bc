/*
 * Lists past weekly payments in a RecyclerView, one row per item showing the week's start and end
 * dates and the payment. Binding reformats both dates and sets a row click that passes the bound
 * position to the caller's ClickListener. The caller owns the items list and must notify the
 * adapter after changing it.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.PastWeeksModel
import java.text.SimpleDateFormat

class PastWeeksAdapter (private var context: Context?,
                        private var items: ArrayList<PastWeeksModel>,
                        private var listener: ClickListener): RecyclerView.Adapter<PastWeeksAdapter.MyHolder>() {

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.row_past_weeks, parent, false)
        return MyHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.startDateTV.text = convertDateString(model.week_start_date)
        holder.endDateTV.text = convertDateString(model.week_end_date)
        holder.paymentTV.text = model.weekly_payment
        holder.rootClick(position, listener)
    }

    /**
     * Reads year-month-day text and returns it as a short month name, a two-digit day and a
     * four-digit year in the default locale. Text whose start does not fit yyyy-MM-dd throws
     * ParseException out of onBindViewHolder.
     */
    private fun convertDateString(orgDate: String): String {
        val date = SimpleDateFormat("yyyy-MM-dd").parse(orgDate)
        return SimpleDateFormat("MMM dd, yyyy").format(date)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        val startDateTV = view.findViewById<TextView>(R.id.start_date_tv)
        val endDateTV = view.findViewById<TextView>(R.id.end_date_tv)
        val paymentTV = view.findViewById<TextView>(R.id.payment_tv)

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
