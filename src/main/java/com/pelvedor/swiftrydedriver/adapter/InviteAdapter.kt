/*
 * Renders invite rows in which each InviteModel supplies a friend name, a remaining target count,
 * invite details and an avatar. Callers push a new list through setData, which replaces the
 * backing list and redraws every row. Tapping a row's remind label reports that row's position
 * through ClickListener, and the caller looks up the item from that position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.InviteModel
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class InviteAdapter(private var context: Context, private var listener: ClickListener) : RecyclerView.Adapter<InviteAdapter.MyHolder>() {

    private var items: ArrayList<InviteModel> = ArrayList()

    /**
     * Keeps the caller's list object itself, so later changes to it show only after another notify
     * call.
     */
    fun setData(list: ArrayList<InviteModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_invite, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.titleTV.setText(model.friend_name)
        // remaining_target is asserted non-null with !! and turned into a String, because passing
        // an Int to a TextView would be read as a string resource id.
        holder.remainingTV.text = model.remaining_target!!.toString()
        holder.detailTV.setText(model.invite_details)

        // The avatar loads as a bitmap, and the placeholder shows while it loads and also replaces
        // a failed load.
        Glide.with(context).load(model.friend_avatar).asBitmap().placeholder(R.drawable.place_holder).error(
            R.drawable.place_holder
        ).into(holder.picIV)
        holder.rootClick(position, listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var titleTV: TextView = view.findViewById(R.id.title_tv)
        var remainingTV: TextView = view.findViewById(R.id.remaining_tv)
        var detailTV: TextView = view.findViewById(R.id.detail_tv)
        var remindTv: TextView = view.findViewById(R.id.remind_tv)
        lateinit var picIV: CircleImageView

        /**
         * Only the remind label is wired, not the whole row, and the position passed is the one
         * captured at this bind.
         */
        fun rootClick(position: Int, listener: ClickListener) {
            remindTv.setOnClickListener {
                listener.onRootClick(position)
            }
        }

        init {
            picIV = view.findViewById(R.id.pic_iv)
        }
    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }
}
