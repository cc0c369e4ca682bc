/*
 * Binds each Country's name and dial code into a row_country_code row and hands taps to the
 * caller's listener as a position. The list is fixed when the adapter is built and has no setter,
 * so showing a different list means building a new adapter.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.Country

/**
 * Lists countries with their dial codes for the country code picker.
 */
class CountryCodeAdapter(val context: Context, val list: List<Country>, val listener: onItemClick) :
    RecyclerView.Adapter<CountryCodeAdapter.viewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        // The row is inflated against the parent without being attached, so RecyclerView adds it
        // itself and the row's layout parameters still apply.
        return viewHolder(LayoutInflater.from(context).inflate(R.layout.row_country_code, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        // The click listener is set again on every bind, so a recycled row reports the position it
        // shows now, not the one it was made for.
        holder.onBind(position, listener)
        val model = list[position]
        holder.name.text = model.name
        holder.code.text = model.dial_code
    }

    interface onItemClick {
        fun itemClick(position: Int)
    }

    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val code: TextView

        /**
         * The listener gets only the position; the caller looks up the country in its list.
         */
        fun onBind(position: Int, listener: onItemClick) {
            itemView.setOnClickListener { listener.itemClick(position) }
        }

        /**
         * name and code are vals with no initialiser, so this block assigns each of them once,
         * from the row's own views.
         */
        init {
            name = itemView.findViewById(R.id.name_tv)
            code = itemView.findViewById(R.id.code_tv)
        }
    }
}
