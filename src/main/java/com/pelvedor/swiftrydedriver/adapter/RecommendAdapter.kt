package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.RecommendModel

/**
 * Shows the "ask me about" topics and marks the ticked ones in the primary colour with a check
 * icon.
 */
class RecommendAdapter(val context: Context, val listener: onItemClick) : RecyclerView.Adapter<RecommendAdapter.viewHolder>() {
    /**
     * Empty until setData, so the list shows no rows at first.
     */
    var list: List<RecommendModel> = ArrayList()

    fun setData(list: List<RecommendModel>) {
        // The list is kept, not copied; a caller that toggles isSelected on a model must notify
        // again to redraw that row.
        this.list = list
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        return viewHolder(LayoutInflater.from(context).inflate(R.layout.row_recommend, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        holder.onBind(position, listener)
        val model = list[position]
        holder.name.text = model.name
        // Both branches set colour and icon, so a recycled row never keeps another row's tick.
        if (model.isSelected) {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            holder.selectedIV.visibility = View.VISIBLE
        } else {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.selectedIV.visibility = View.GONE
        }
    }

    interface onItemClick {
        fun itemClick(position: Int)
    }

    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val selectedIV: ImageView

        /**
         * The listener gets only the position; the caller looks up the model in its list.
         */
        fun onBind(position: Int, listener: onItemClick) {
            itemView.setOnClickListener { listener.itemClick(position) }
        }

        init {
            name = itemView.findViewById(R.id.name_tv)
            selectedIV = itemView.findViewById(R.id.selected_iv)
        }
    }
}
