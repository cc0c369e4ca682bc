/*
 * Lists CancelReasonModel rows as a title with a check image, shown only on rows whose selected
 * flag is set. A tap passes the row index to ClickListener. The adapter keeps no selection state,
 * so single or multiple choice depends on how the caller sets selected and notifies. Ids and view
 * types equal the position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.CancelReasonModel

class CancelReasonAdapter(private val context: Context?, private val items: ArrayList<CancelReasonModel>, private val listener: ClickListener) :
        RecyclerView.Adapter<CancelReasonAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_cancel_reason, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.title.text = model.title

        if (model.selected)
            holder.selected.visibility = View.VISIBLE
        else
            holder.selected.visibility = View.GONE

        // Each bind replaces the click listener, so the index passed on a tap comes from the
        // latest bind of this holder.
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.title)
        var selected = view.findViewById<ImageView>(R.id.selected_iv)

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
