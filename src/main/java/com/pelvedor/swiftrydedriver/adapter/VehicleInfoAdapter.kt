/*
 * Lists the driver's vehicles in a RecyclerView, showing for each its name, number plate, type and
 * image, plus a mark on the default vehicle. Row taps go to the onItemClick listener as the row
 * position. The holder looks up all its views when it is created, and onBindViewHolder fills them
 * and resets the tap handler on every bind.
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
import com.pelvedor.swiftrydedriver.models.VehicleInfoModel
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

class VehicleInfoAdapter(val context: Context, val list: List<VehicleInfoModel>, val listener: VehicleInfoAdapter.onItemClick) : RecyclerView.Adapter<VehicleInfoAdapter.viewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.vehicle_info_item_row, parent, false)
        return viewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        // Sets the tap handler first, capturing this bind's position for the listener.
        holder.onBind(position, listener)
        holder.name.text = list[position].vehicle_name
        holder.plate.text = list[position].number_plate
        // Glide loads the image URL or path as a bitmap into the circular image view, and the load
        // is tied to the adapter's context.
        Glide.with(context).load(list[position].image).asBitmap().into(holder.image)
        holder.carTypeTV.text = list[position].vehicle_type

        // The plate and the dash before it are hidden or shown together, so a missing plate leaves
        // no stray dash. Both null and "" count as missing.
        if (list[position].number_plate.isNullOrEmpty()){
            holder.plate.visibility = View.GONE
            holder.dashTV.visibility = View.GONE
        }else{
            holder.plate.visibility = View.VISIBLE
            holder.dashTV.visibility = View.VISIBLE
        }
        // is_default 0 hides the selected icon and 1 shows it.
        if (list[position].is_default == 0 ) holder.selctedIV.visibility = View.GONE
        else if (list[position].is_default == 1)   holder.selctedIV.visibility = View.VISIBLE
    }

    interface onItemClick {
        fun itemClick(position: Int)
    }

    /**
     * Each findViewById uses !!, so a row layout missing any of these ids throws when the holder
     * is created, not later during binding.
     */
    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.vehicle_name_tv)!!
        val plate = itemView.findViewById<TextView>(R.id.number_plate_tv)!!
        val image = itemView.findViewById<CircleImageView>(R.id.car_image)!!
        val selctedIV = itemView.findViewById<ImageView>(R.id.selcted_iv)!!
        val carTypeTV = itemView.findViewById<TextView>(R.id.car_type_tv)!!
        val dashTV = itemView.findViewById<TextView>(R.id.dash)!!

        fun onBind(position: Int, listener: VehicleInfoAdapter.onItemClick) {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.itemClick(position)
                }

            })
        }
    }


}
