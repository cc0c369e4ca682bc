/*
 * Lists BoostModel rows that show day and boost text, and passes row taps to ClickListener with
 * the row's position. Like BadgesAdapter, it uses the position as both the item id and the view
 * type. Holders are therefore created per position and are not shared between different positions.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.BoostModel

class BoostAdapter(
    private var context: Context?,
    private var items: ArrayList<BoostModel>,
    private var listener: ClickListener
) :

    RecyclerView.Adapter<BoostAdapter.MyHolder>() {
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * For example, position 5 gets view type 5, so its holder is only ever reused for position 5.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view =
            LayoutInflater.from(
                context
            )
                .inflate(R.layout.row_boost, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items.get(position)
        holder.dayTV.text = model.day
        holder.boostTV.text = model.boost

        // The listener is set again on every bind, so taps report the position this holder was
        // last bound to.
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var dayTV = view.findViewById<TextView>(
            R.id.day_tv)
        var boostTV = view.findViewById<TextView>(
            R.id.boost_tv)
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
