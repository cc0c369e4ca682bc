package com.pelvedor.swiftrydedriver.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.DirectionStepsModel
import com.pelvedor.swiftrydedriver.utils.Utils

/**
 * Shows one direction step: a large turn icon, the distance and the instruction text. The step
 * model given to the constructor is kept in the arguments, so the fragment can be recreated from
 * saved state through its no-argument constructor.
 */
class DirectionFragment() : Fragment()
{

    constructor(directionStepsModel: DirectionStepsModel) : this() {
        arguments = Bundle().apply { putString("step", Gson().toJson(directionStepsModel)) }
    }

    private val directionStepsModel: DirectionStepsModel by lazy {
        Gson().fromJson(arguments!!.getString("step"), DirectionStepsModel::class.java)
    }

    private lateinit var mView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {

        mView = inflater.inflate(R.layout.fragment_direction, container, false)

        init()

        return mView
    }

    private fun init()
    {

        // The icon is tinted white before the drawable is set, and activity must already be
        // attached here.
        mView.findViewById<ImageView>(R.id.direction_iv).setColorFilter(activity!!.resources.getColor(R.color.white))
        mView.findViewById<ImageView>(R.id.direction_iv).setImageDrawable(Utils.directionLargeImage(activity, directionStepsModel.direction))

        mView.findViewById<TextView>(R.id.direction_tv).text = directionStepsModel.distance
        mView.findViewById<TextView>(R.id.instruction_tv).text = directionStepsModel.instruction

        // Lets long instructions scroll inside the text view instead of being cut off.
        mView.findViewById<TextView>(R.id.instruction_tv).movementMethod = ScrollingMovementMethod()
    }
}
