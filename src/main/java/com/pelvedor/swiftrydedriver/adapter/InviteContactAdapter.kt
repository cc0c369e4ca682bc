/*
 * Lists phone contacts with a selection mark and a prefix search. setData stores one list in both
 * the displayed field and the original field. setFilter rebuilds the displayed list from the
 * original on each query, so filters never stack. Row taps report the position within the
 * currently displayed list, which after filtering can differ from the position in the full list.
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
import com.pelvedor.swiftrydedriver.models.PhoneContactModel

class InviteContactAdapter(val context: Context, val listener: ClickListener) : RecyclerView.Adapter<InviteContactAdapter.MyHolder>() {

    /**
     * This is the unfiltered source that setFilter reads, and it is never modified in this class.
     */
    private var listOriginal: ArrayList<PhoneContactModel> = ArrayList()

    var list: ArrayList<PhoneContactModel> = ArrayList()

    fun setData(list: ArrayList<PhoneContactModel>) {
        // Both fields reference the same object, so the filter has to build a new list instead of
        // removing entries from list.
        this.list = list
        this.listOriginal = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_invite_contact, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = list[position]
        holder.titleTV.setText(model.name)
        // Both branches set visibility because recycled holders keep the state of the row they
        // last showed.
        if (model.isSelected) {
            holder.selectIV.visibility = View.VISIBLE
        } else {
            holder.selectIV.visibility = View.GONE
        }
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var titleTV = view.findViewById<TextView>(R.id.title_tv)
        var selectIV = view.findViewById<ImageView>(R.id.select_iv)

        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    // Keeps contacts whose name or header name starts with the query, ignoring case
    fun setFilter(query: String) {
        val list: ArrayList<PhoneContactModel> = ArrayList()
        // An empty query restores the full list without scanning it.
        if (query.length == 0) {
            this.list = listOriginal
        } else {
            for (i in listOriginal.indices) {
                // startsWith with ignoreCase set to true means the query "jo" keeps both "John"
                // and "JOANNA", matched against either the name or the header name.
                if (listOriginal[i].name.startsWith(query, true) || listOriginal[i].headerName.startsWith(query, true)) {
                    list.add(listOriginal[i])
                }
            }
            this.list = list
        }

        notifyDataSetChanged()
    }
}
