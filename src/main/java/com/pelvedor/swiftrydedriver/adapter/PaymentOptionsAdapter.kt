/*
 * Lists payment methods in a RecyclerView, showing each method's card number, an icon loaded by
 * Glide and a check mark for the default method. Each bind sets both a tap handler and a
 * long-press handler. Both pass the bound position to the caller's onItemClick, which maps it back
 * into the same list.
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
import com.pelvedor.swiftrydedriver.models.PaymentMethodsModel
import com.bumptech.glide.Glide

class PaymentOptionsAdapter(val context: Context, val list:List<PaymentMethodsModel>,val listener:onItemClick): RecyclerView.Adapter<PaymentOptionsAdapter.viewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.payment_option_row,parent,false)
        return viewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: PaymentOptionsAdapter.viewHolder, position: Int) {
        holder.paymentTV.text = list[position].card_no
        // Glide loads the icon as a bitmap and shows the credit_debit drawable both while loading
        // and when the load fails.
        Glide.with(context).load(list[position].icon).asBitmap().placeholder(R.drawable.credit_debit).error(R.drawable.credit_debit).into(holder.paymentIV)
        holder.clickListener(position, listener)
        // The check mark is hidden only when the default flag is exactly 0
        if(list[position].is_default==null || list[position].is_default!=0){
            holder.checkIV.visibility = View.VISIBLE
        }
        else{
            holder.checkIV.visibility = View.GONE
        }
    }


    class viewHolder(itemView:View): RecyclerView.ViewHolder(itemView){
        val paymentTV:TextView = itemView.findViewById<TextView>(R.id.payment_tv)!!
        val paymentIV:ImageView = itemView.findViewById<ImageView>(R.id.payment_iv)!!
        val checkIV: ImageView = itemView.findViewById<ImageView>(R.id.checked_iv)!!
        fun clickListener(position: Int, listener: onItemClick) {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.onClick(position)
                }
            })
            itemView.setOnLongClickListener(object: View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    // Returning true consumes the long press, so a plain click is not also
                    // delivered for the same touch.
                    listener.onClickLong(position)
                    return true
                }
            })
        }
    }
    interface onItemClick{
        fun onClick(position:Int)
        fun onClickLong(position: Int)
    }
}
