/*
 * Shows extra payment options as row_extra_payment rows with a trip limit and a price, and reports
 * taps through ClickListener.onRootClick with the row position. Items start as an empty list, so
 * no rows appear until setData hands over a list, which then replaces items and redraws every row.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ExtraPaymentModel

class ExtraPaymentAdapter(private var context: Context,private var listener: ClickListener) : RecyclerView.Adapter<ExtraPaymentAdapter.MyHolder>() {

    var items: ArrayList<ExtraPaymentModel> = ArrayList<ExtraPaymentModel>()

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show only after another notify.
     */
    fun setData(list: ArrayList<ExtraPaymentModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_extra_payment, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.title.text = model.trip_limit
        holder.cost.text = model.price
        holder.rootClick(position,listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids equal positions, e.g. the third row has id 2.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.title)
        var cost = view.findViewById<TextView>(R.id.cost)

        /**
         * The tap reports the position from the latest bind of this holder.
         */
        fun rootClick(position: Int, listener: ClickListener){
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }
    interface ClickListener {
        fun onRootClick(position: Int)
    }
}
