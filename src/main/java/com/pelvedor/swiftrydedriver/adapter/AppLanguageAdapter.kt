/*
 * Shows a list of LanguageModel rows, each with a name and a radio button, and reports taps back
 * to onItemClick by position. The caller replaces the whole list through setData, which redraws
 * every row. Which row looks selected depends only on each model's isSelected flag. The adapter
 * never changes that flag itself, so the listener has to update the models and call setData again
 * to move the highlight.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.LanguageModel

class AppLanguageAdapter(val context: Context,
                        val listener: onItemClick) : RecyclerView.Adapter<AppLanguageAdapter.viewHolder>(){
    /**
     * Starts empty, so getItemCount returns 0 until setData is first called.
     */
    var list: List<LanguageModel> = ArrayList()
    fun setData(list : List<LanguageModel>)
    {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder
    {
        var view: View = LayoutInflater.from(context).inflate(R.layout.app_language_item_row,parent,false)
        return viewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return list.size
    }
    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        // Click listeners are set again on every bind, so a recycled holder reports the position
        // it is showing now, not the one it was created for.
        holder.onBind(position,listener)
        var model = list[position]
        // isSelected is read with !!, so a model whose flag is null throws during bind.
        holder.language.text = model.name
        /*
        * checking selected language
        * */
       if(model.isSelected!!)
        {
            // Both branches set the colour and the check state, so a reused row never keeps the
            // previous row's look.
            holder.language.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary))
            holder.selectedRB.isChecked = true
        }
        else
        {
            holder.language.setTextColor(ContextCompat.getColor(context,R.color.black))
            holder.selectedRB.isChecked = false
        }
    }

    interface onItemClick{
        fun itemClick(position: Int)
    }

    class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * The !! makes inflation fail at once if the row layout lacks either id.
         */
        val language : TextView = itemView.findViewById<TextView>(R.id.language_tv)!!
        val selectedRB : RadioButton = itemView.findViewById<RadioButton>(R.id.selected_rb)!!
        fun onBind(position: Int, listener: onItemClick)
        {
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    listener.itemClick(position)
                }

            })
            /*
            * Clicking the radio button selects the item as well
            * */
            selectedRB.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    listener.itemClick(position)
                }
            })
        }
    }

}
