/*
 * Binds ComplementsModel items to badge rows that show an icon loaded with Glide, a title and a
 * received count, and forwards row taps to ClickListener by position. The item id and the view
 * type both equal the position. Each position therefore has its own view type, and RecyclerView
 * never hands a holder made for one position to another.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ComplementsModel
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

class BadgesAdapter(
    private var context: Context,
    private var items: ArrayList<ComplementsModel>,
    private var listener: ClickListener
) :

    RecyclerView.Adapter<BadgesAdapter.MyHolder>() {
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // With position 3 this returns 3, so onCreateViewHolder runs once for each distinct
        // position shown.
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view =
            LayoutInflater.from(
                context
            )
                .inflate(R.layout.row_badges, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items.get(position)
        // total_received, compliment_title and image are all unwrapped with !!, so any null field
        // throws here.
        holder.count.text = model.total_received!!.toString()
        holder.title.text = model.compliment_title!!
        // excellent2 is shown until the remote image loads.
        Glide.with(context)
            .load(model.image!!)
            .placeholder(R.drawable.excellent2)
            .into(holder.icon)

        // badges never received are dimmed and show no count
        if(model.total_received!! == 0){
        holder.view.alpha = .4f
            holder.count.visibility = View.GONE
        }else{
            // Restoring the alpha and the visibility undoes an earlier dimmed bind if the count
            // has since become non-zero.
            holder.view.alpha = 1f
            holder.count.visibility = View.VISIBLE
        }

        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }


    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var count = view.findViewById<TextView>(
            R.id.count_tv)
        var icon = view.findViewById<CircleImageView>(
            R.id.icon_iv)
        var title=view.findViewById<TextView>(
            R.id.title_tv
        )
        fun rootClick(position: Int, listener: ClickListener) {
            // The position is captured at bind time and reported as is on tap.
            view.setOnClickListener {
                listener.onRootClick(position)
            }
        }
    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }
}
