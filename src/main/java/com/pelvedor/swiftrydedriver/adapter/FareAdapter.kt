/*
 * Shows a fixed list of GenericModel title and value pairs as RecyclerView rows, one row per list
 * entry, inflated from fare_adapter_item_row.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.GenericModel

/**
 * The list is supplied at construction, and the adapter has no method to replace it or to notify
 * changes.
 */
class FareAdapter (val list: List<GenericModel>) : RecyclerView.Adapter<FareAdapter.viewHolder>() {
    class viewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        val titleTV: TextView = itemView.findViewById(R.id.title_tv)
        val valueTV: TextView = itemView.findViewById(R.id.value_tv)

    }

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        return viewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fare_adapter_item_row,parent,false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val model: GenericModel = list.get(position)
        // The !! asserts throw a NullPointerException if a model's title or value is null, instead
        // of showing an empty row.
        holder.titleTV.text = model.title!!
        holder.valueTV.text = model.value!!
    }
}
