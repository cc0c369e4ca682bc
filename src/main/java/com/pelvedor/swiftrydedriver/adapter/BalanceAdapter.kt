/*
 * Shows BalanceModel entries as rows with two tappable sections, cash and go. Each section shows a
 * current amount, a previous amount and the posted date. A tap on a section goes to its own
 * callback in onItemClick, together with the row position. The list comes in through the
 * constructor and is read directly by getItemCount and onBindViewHolder.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.BalanceModel

class BalanceAdapter(var list : List<BalanceModel>, var click: onItemClick): RecyclerView.Adapter<BalanceAdapter.viewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        // Inflated against the parent, so the row layout's root width and height apply.
        var itemView = LayoutInflater.from(parent.context).inflate(R.layout.balance_adapter_row,parent,false)
        return viewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        var model = list[position]
        // The currency is joined straight onto the amount with no separator, so "$" and "12.50"
        // give "$12.50". The same pattern fills the other three amount fields.
        holder.cashTV.text = model.currency + model.cash_collected
        holder.cashDiscountTV.text = model.currency + model.cash_collected_prev
        // Both sections show the same posted_date; only the amounts differ between cash and go.
        holder.cashDateTV.text = model.posted_date
        holder.goCashTV.text = model.currency + model.go
        holder.goDiscountTV.text = model.currency + model.go_prev;
        holder.goDateTV.text = model.posted_date
        // Listeners are reattached on each bind so that they carry this row's current position.
        holder.onBind(position,click)
    }


    class viewHolder(itemView: View):RecyclerView.ViewHolder(itemView)
    {
        /**
         * These two layouts are the tap targets. A missing id gives null here, and onBind then
         * fails when it sets the listener.
         */
        val cashLL = itemView.findViewById<LinearLayout>(R.id.cash_ll)
        val goLL = itemView.findViewById<LinearLayout>(R.id.go_ll)
        val cashTV = itemView.findViewById<TextView>(R.id.cash_tv)
        val cashDateTV = itemView.findViewById<TextView>(R.id.cash_date_tv)
        val cashDiscountTV = itemView.findViewById<TextView>(R.id.cash_discount_tv)
        val goCashTV = itemView.findViewById<TextView>(R.id.go_cash_tv)
        val goDateTV = itemView.findViewById<TextView>(R.id.go_date_tv)
        val goDiscountTV = itemView.findViewById<TextView>(R.id.go_discount_tv)
        fun onBind(position: Int,  click: onItemClick)
        {
            cashLL.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    click.cashClick(position)
                }
            })
            goLL.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    click.goClick(position)
                }
            })
        }
    }
    /**
     * Both callbacks receive the adapter position from the last bind, so callers index the same
     * list with it.
     */
    interface  onItemClick
    {
        fun cashClick(position: Int)
        fun goClick(position: Int)
    }
}
