/*
 * Lists ChooseLocationModel rows and fills four text views with title, time1, time2 and distance
 * exactly as stored, with no formatting. A tap reports the row index to ClickListener, which looks
 * up the model in its own list. Ids and view types equal the position, so each position gets its
 * own holder pool.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ChooseLocationModel

class ChooseLocationAdapter(private val context: Context?, private val items: ArrayList<ChooseLocationModel>, private val listener: ClickListener) :
        RecyclerView.Adapter<ChooseLocationAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_choose_location, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.text = model.title
        holder.time1TV.text = model.time1
        holder.time2TV.text = model.time2
        holder.distanceTV.text = model.distance

        // The listener is set again on every bind, so the index it reports always matches the row
        // this holder last showed.
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The id names the slot, not the location, so when rows are reordered an id stays with the
     * index rather than the model.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Views are looked up once when the holder is created and reused on every bind.
     */
    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var titleTV = view.findViewById<TextView>(R.id.title_tv)
        var time1TV = view.findViewById<TextView>(R.id.time_1_tv)
        var time2TV = view.findViewById<TextView>(R.id.time_2_tv)
        var distanceTV = view.findViewById<TextView>(R.id.distance_tv)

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
