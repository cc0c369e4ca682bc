/*
 * Shows route steps as direction_item_row rows, each with a distance, an instruction and a
 * direction icon, and highlights the steps marked isSelected. The caller supplies the steps
 * through setData, which swaps the whole list and redraws every row; there is no per-item update.
 * Rows get no click handling here.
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
import com.pelvedor.swiftrydedriver.models.DirectionStepsModel
import com.pelvedor.swiftrydedriver.utils.Utils

class DirectionAdapter(private val context: Context):RecyclerView.Adapter<DirectionAdapter.viewHolder>() {
    /**
     * Set only by setData, and getItemCount reads it, so setData must run before RecyclerView asks
     * for the item count or the access throws.
     */
    private lateinit var list: List<DirectionStepsModel>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.direction_item_row, parent, false)
        return viewHolder(view)
    }


    fun setData(list: List<DirectionStepsModel>){
        this.list=list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val model = list.get(position)
        // The view named durationTV receives the step's distance text.
        holder.durationTV.text=model.distance
        holder.instructionTV.text=model.instruction
        // The icon drawable is picked by Utils from the step's direction value.
        holder.signIV.setImageDrawable(Utils.directionLargeImage(context,model.direction))
        // Both branches set all four colors, so a recycled row never keeps the other state's look:
        // selected is white on green, unselected is black on white.
        if (model.isSelected){
            holder.backGround.setBackgroundColor(context.resources.getColor(R.color.green_color))
            holder.signIV.setColorFilter(context.resources.getColor(R.color.white))
            holder.durationTV.setTextColor(context.resources.getColor(R.color.white))
            holder.instructionTV.setTextColor(context.resources.getColor(R.color.white))
        }else{
            holder.backGround.setBackgroundColor(context.resources.getColor(R.color.white))
            holder.signIV.setColorFilter(context.resources.getColor(R.color.black))
            holder.durationTV.setTextColor(context.resources.getColor(R.color.black))
            holder.instructionTV.setTextColor(context.resources.getColor(R.color.black))
        }
    }

    class viewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val durationTV = itemView.findViewById<TextView>(R.id.duration_tv)!!
        val signIV = itemView.findViewById<ImageView>(R.id.sign_iv)!!
        val instructionTV = itemView.findViewById<TextView>(R.id.instruction_tv)!!
        val backGround = itemView

    }
}
