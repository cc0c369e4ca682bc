/*
 * Shows a waybill as a list of title and value pairs, one GenericModel per row. The adapter takes
 * no Context and inflates rows with the parent's own context. It binds only text and attaches no
 * tap handling.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.GenericModel

class WaybillAdapter(val list: List<GenericModel>) : RecyclerView.Adapter<WaybillAdapter.viewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        // The layout is inflated with the parent and attachToRoot false, so the RecyclerView adds
        // the row and the row gets its layout params from it.
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.waybill_item_row, parent, false)
        return viewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val genericModel = list[position]
        // A null title is shown as an empty string, so a recycled row never keeps the previous
        // row's title.
        holder.titleTV.text = if(genericModel.title == null) "" else genericModel.title
        // A null value shows as an empty string.
        holder.valueTV.text = if(genericModel.value == null) "" else genericModel.value
    }


    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        val titleTV = itemView.findViewById<TextView>(R.id.title_tv)
        val valueTV = itemView.findViewById<TextView>(R.id.value_tv)

    }

}
