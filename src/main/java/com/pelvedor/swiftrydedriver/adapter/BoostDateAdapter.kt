/*
 * Lists BoostDateModel rows as a title plus a marker. The selected row shows the marker with a
 * colorPrimary title, and every other row hides it and uses black. Clicks reach ClickListener as
 * the row index. Selection is left to the caller, which must update items and notify the adapter.
 * Item id and view type both equal the position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.BoostDateModel

class BoostDateAdapter(private val context: Context, private val items: ArrayList<BoostDateModel>, private val listener: ClickListener) :
        RecyclerView.Adapter<BoostDateAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_boost_date, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.text = model.title

        // Both branches set visibility and colour, so a recycled holder never keeps the previous
        // row's look.
        if (model.selected) {
            holder.selectV.visibility = View.VISIBLE
            holder.titleTV.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            holder.selectV.visibility = View.GONE
            holder.titleTV.setTextColor(ContextCompat.getColor(context, R.color.black))
        }

        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Giving each position its own view type means a holder is reused only for that same position.
     * onCreateViewHolder ignores viewType because every row uses row_boost_date.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var titleTV = view.findViewById<TextView>(R.id.title_tv)
        var selectV = view.findViewById<View>(R.id.select_v)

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
