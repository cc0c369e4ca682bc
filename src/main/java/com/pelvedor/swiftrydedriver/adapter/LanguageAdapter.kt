/*
 * Shows selectable languages, drawing the selected one in the primary colour with a check image
 * and the others in black. The adapter only reports taps by position through onItemClick. It never
 * changes isSelected itself, so the highlight moves only after the models are updated and the
 * adapter is notified again.
 */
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
import com.pelvedor.swiftrydedriver.models.LanguageModel

class LanguageAdapter(val context: Context, val listener: onItemClick) : RecyclerView.Adapter<LanguageAdapter.viewHolder>() {
    var list: List<LanguageModel> = ArrayList()

    fun setData(list: List<LanguageModel>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        return viewHolder(LayoutInflater.from(context).inflate(R.layout.language_item_row, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        // The click listener is set on every bind, so it replaces the listener left over from the
        // row's previous position.
        holder.onBind(position, listener)
        val model = list[position]
        holder.language.text = model.name
        // isSelected is asserted with !!, so a model with a null flag throws here. Each branch
        // sets both the colour and the visibility so that recycled rows are fully reset.
        if (model.isSelected!!) {
            holder.language.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
            holder.selectedIV.visibility = View.VISIBLE
        } else {
            holder.language.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.selectedIV.visibility = View.GONE
        }
    }

    interface onItemClick {
        fun itemClick(position: Int)
    }

    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val language: TextView
        val selectedIV: ImageView

        fun onBind(position: Int, listener: onItemClick) {
            itemView.setOnClickListener { listener.itemClick(position) }
        }

        init {
            language = itemView.findViewById(R.id.language_tv)
            selectedIV = itemView.findViewById(R.id.selected_iv)
        }
    }
}
