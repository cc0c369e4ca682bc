/*
 * Displays notes as rows showing the note text and date from NoteModel, with no click handling.
 * setData swaps in the caller's list and redraws all rows. items is public and can also be
 * assigned directly, but that alone does not notify the view.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.NoteModel

class NoteAdapter(private val context: Context) : RecyclerView.Adapter<NoteAdapter.MyHolder>() {
    var items: ArrayList<NoteModel> = ArrayList()

    fun setData(list: ArrayList<NoteModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_note, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.title.setText(model.notes)
        holder.date.setText(model.date)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Views are looked up once per holder in init rather than on each bind.
     */
    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView
        val date: TextView

        init {
            title = view.findViewById(R.id.title_tv)
            date = view.findViewById(R.id.date_tv)
        }
    }
}
