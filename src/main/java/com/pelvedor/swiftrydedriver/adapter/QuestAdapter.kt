package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.QuestModel

/**
 * Lists the driver's quests with their title and running dates, and reports row taps by position.
 */
class QuestAdapter(private var context: Context, private var items: ArrayList<QuestModel>, private var listener: ClickListener) : RecyclerView.Adapter<QuestAdapter.MyHolder>() {

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_quest, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        // The list is the caller's own, not a copy; after changing it the caller must notify, or
        // rows and click positions go stale.
        return items.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.text = model.quest_title
        // For example "01 Jun - 07 Jun".
        holder.timeTV.text = model.start_date + " - " + model.end_date

        // The listener is replaced on every bind, so a recycled row reports its new position.
        holder.rootClick(position, listener)
    }

    /**
     * The row's views are looked up once per holder, not on every bind.
     */
    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val titleTV = view.findViewById<TextView>(R.id.title_tv)
        val timeTV = view.findViewById<TextView>(R.id.time_tv)

        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }
}
