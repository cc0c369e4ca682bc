/*
 * Shows document images in a RecyclerView, loading each string item with Glide into the row's
 * ImageView. Row taps go to ClickListener as the position. Item ids and view types are both the
 * row position.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.pelvedor.swiftrydedriver.R
import com.bumptech.glide.Glide

class ViewDocumentAdapter(private var context: Context, private var items: ArrayList<String>, private var listener: ClickListener) : RecyclerView.Adapter<ViewDocumentAdapter.MyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.row_view_document, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = items[position]
        // The registration_book drawable shows until Glide finishes loading the image from the
        // string.
        Glide.with(context).load(item).placeholder(R.drawable.registration_book).into(holder.img)

        holder.rootClick(position, listener)
    }

    /**
     * The id is just the position, so it changes when items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every position is its own view type, and RecyclerView only reuses a holder for rows of the
     * same type, so rows at different positions never share a holder.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface ClickListener {
        fun onRootClick(position: Int)
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var img = view.findViewById<ImageView>(R.id.img)

        /**
         * Rebound on each bind so the handler reports the row's current position.
         */
        fun rootClick(position: Int, listener: ClickListener) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.onRootClick(position)
                }

            })
        }

    }

}
