/*
 * Lists vehicles as driver_vehicle_row rows with a name and an active or inactive label, over a
 * list and listener fixed at construction. Each bind sets a row tap that reports onItemClick and a
 * view_document tap that reports onViewClick, both with the bound position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.VehicleDocModel

class DriverVehicleAdapter (val context: Context,val list: List<VehicleDocModel>,val listener: onItemClickListener) : RecyclerView.Adapter<DriverVehicleAdapter.viewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val myView = LayoutInflater.from(parent.context).inflate(R.layout.driver_vehicle_row, parent, false)
        return viewHolder(myView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val model = list.get(position)

        // A null vehicle_name is shown as empty text.
        if (model.vehicle_name==null){
            holder.title.text=""
        }else{
            holder.title.text=model.vehicle_name!!
        }


        // is_active 0 shows the inactive string and 1 the active string; any other value leaves
        // the status text untouched.
        if (model.is_active==0){
            holder.status.text=context.getString(R.string.inactive)
        }else if (model.is_active==1){
            holder.status.text=context.getString(R.string.active)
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
        val view_document = itemView.findViewById<TextView>(R.id.view_document)

        /**
         * Called from every bind, so each listener uses the position of the latest bind.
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
