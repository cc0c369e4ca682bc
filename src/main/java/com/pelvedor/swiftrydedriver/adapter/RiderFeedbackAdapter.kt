/*
 * Fills one row_rider_feedback row per FeedbackModel. The text fields are set straight from the
 * model, while the rider's photo is loaded with Glide into a round image view. That load runs
 * asynchronously and may finish after the row is already on screen.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.FeedbackModel
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Lists rider feedback: the rider's photo and name, the stars given, the comment and its date. The
 * list is kept by reference, so the owner appends to it and calls notifyDataSetChanged.
 */
class RiderFeedbackAdapter(private var context: Context, private var items: ArrayList<FeedbackModel>) : RecyclerView.Adapter<RiderFeedbackAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_rider_feedback, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = items[position]
        holder.nameTV.text = model.rider_name
        // rating is a float, so a value such as 4.5 is drawn as stars to the bar's step size.
        holder.ratingBar.rating = model.rating
        holder.commentTV.text = model.comment
        holder.dateTV.text = model.date
        // The load is tied to this context's lifecycle. Calling into() on a recycled view cancels
        // the load started for that view's previous row, so a late image never lands on the wrong
        // rider.
        Glide.with(context)
            .load(model.image)
            .asBitmap()
            .placeholder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .into(holder.profileIV)
    }

    class MyHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once, when the holder is created, instead of on every bind.
         */
        val profileIV = view.findViewById<CircleImageView>(R.id.profile_iv)
        val nameTV = view.findViewById<TextView>(R.id.name_tv)
        val ratingBar = view.findViewById<RatingBar>(R.id.rating_bar)
        val commentTV = view.findViewById<TextView>(R.id.comment_tv)
        val dateTV = view.findViewById<TextView>(R.id.date_tv)
    }
}
