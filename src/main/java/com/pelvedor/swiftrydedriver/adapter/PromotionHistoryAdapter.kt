/*
 * Lists promotion history entries in a RecyclerView, showing each quest's title, its start-to-end
 * date range and a potential extra earning line. The earning is shown as "0" when it is absent.
 * Each bind sets a row click that passes the bound position to the caller's ClickListener.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.PromotionHistoryModel

class PromotionHistoryAdapter(private var context: Context,
                              private var items: ArrayList<PromotionHistoryModel>,
                              private var listener: ClickListener): RecyclerView.Adapter<PromotionHistoryAdapter.MyHolder>() {

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.row_promotion_history, parent, false)
        return MyHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.text = model.quest_title
        // Dates are shown exactly as the model holds them, joined by " - " with no reformatting.
        holder.timeTV.text = model.start_date + " - " + model.end_date

        // Fall back to "0" when the earning is missing, empty or the text "null"
        val potentialEarning: String = if (model.potential_earning != null &&
                                               !model.potential_earning?.equals("null", true)!! &&
                                                    model.potential_earning?.isNotEmpty()!!)
            model.potential_earning!!
        else
            "0"

        // Joins the localized label and the value with one space, for example the label followed
        // by "0" when the earning was missing.
        holder.detailTV.text = context.getString(R.string.potential_extra_earning) + " " +
                potentialEarning
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val timeTV = view.findViewById<TextView>(R.id.time_tv)
        val detailTV = view.findViewById<TextView>(R.id.detail_tv)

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
