/*
 * Lists driver documents as driver_doc_row rows with name, expiry text and a status icon, from a
 * list fixed at construction. Each bind wires two callbacks: a tap on the row calls onItemClick
 * and a tap on the view_document text calls onViewClick, both with the bound position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.DriverDocModel

class DriverDocAdapter (val list: List<DriverDocModel>,val listener: onItemClickListener) : RecyclerView.Adapter<DriverDocAdapter.viewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val myView = LayoutInflater.from(parent.context).inflate(R.layout.driver_doc_row, parent, false)
        return viewHolder(myView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val model = list.get(position)
        holder.title.text=model.doc_name
        // doc_expires must not be null here; the literal text "null" is shown as an empty expiry,
        // and any other text is shown as given.
        if (model.doc_expires!!.contentEquals("null")){
            holder.status.text=""
        }else{
            holder.status.text=model.doc_expires
        }

        // Only doc_status 2 shows the icon; every other value hides it with GONE, so it takes no
        // space.
        if (model.doc_status==2){
            holder.statusIV.visibility=View.VISIBLE
        }else{
            holder.statusIV.visibility=View.GONE
        }

        holder.onBind(listener,position)
    }
    interface onItemClickListener{
        fun onItemClick(position:Int)
        fun onViewClick(position: Int)
    }
    class viewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val title = itemView.findViewById<TextView>(R.id.title_tv)!!
        val status = itemView.findViewById<TextView>(R.id.status_tv)!!
        val statusIV = itemView.findViewById<ImageView>(R.id.status_iv)!!
        val view_document = itemView.findViewById<TextView>(R.id.view_document)

        /**
         * Both listeners are replaced on each bind, keeping them tied to the row's current
         * position.
         */
        fun onBind(listener: onItemClickListener, position: Int){
            itemView.setOnClickListener {
                listener.onItemClick(position)
            }
            view_document.setOnClickListener {
                listener.onViewClick(position)
            }
        }
    }
}
