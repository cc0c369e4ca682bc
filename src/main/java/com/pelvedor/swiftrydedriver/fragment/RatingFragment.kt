/*
 * Shows the driver's rating summary by requesting it from the network controller when the view is
 * created and filling the text views from the reply, which arrives as a String event on EventBus.
 * The order matters: onCreateView inflates the view and sends the request, onResume registers on
 * the bus and onPause unregisters, so only replies that arrive while the fragment is resumed reach
 * it. Each tile opens its own detail activity, and the pro tips tile opens a web page whose
 * address the reply may replace.
 */
package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.activities.CancellationDetailActivity
import com.pelvedor.swiftrydedriver.activities.ConfirmationDetailActivity
import com.pelvedor.swiftrydedriver.activities.RatingDetailActivity
import com.pelvedor.swiftrydedriver.activities.RiderComplimentsActivity
import com.pelvedor.swiftrydedriver.activities.RiderFeedbackActivity
import com.pelvedor.swiftrydedriver.activities.WebActivity
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.fragment_rating.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class RatingFragment : BaseFragment() {

    companion object {
        private var ratingInstance: RatingFragment? = null
        /**
         * After the first call, every call returns the same fragment, so its fields and its url
         * outlive any one view.
         */
        fun getInstance(): RatingFragment {
            if (ratingInstance == null)
                ratingInstance = RatingFragment()
            return ratingInstance!!
        }
    }

    /**
     * This is built once, when the instance is constructed, so it keeps the language the session
     * had at that moment.
     */
    val url = "https://driverapp.example/" + sessionController().language + "/faqs"
    private var proTripsUrl = url
    private lateinit var initView: View
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_rating, container, false)
        // init shows loading_bar on initView, so initView must be assigned before this call.
        init()
        initViews()
        return initView
    }

    private lateinit var mContext: Context

    private fun initViews() {
        initView.rating_star_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, RatingDetailActivity::class.java))
            }
        })
        initView.rider_feedback_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, RiderFeedbackActivity::class.java))
            }
        })
        initView.confirmation_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, ConfirmationDetailActivity::class.java))
            }
        })
        initView.cancellation_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, CancellationDetailActivity::class.java))
            }
        })
        initView.rider_compliments_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, RiderComplimentsActivity::class.java))
            }
        })
        initView.protips_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, WebActivity::class.java)
                intent.putExtra("URL", proTripsUrl)
                intent.putExtra("title", getString(R.string.pro_tips))
                startActivity(intent)
            }
        })
    }

    private fun init() {
        this.mContext = activity!!
        // With no connection nothing is requested, and the views keep the values from the layout.
        if (!Utils.isInternetConnected(mContext)) {
            Utils.infoDialog(mContext, "", getString(R.string.internet_connection_error), false, false)
        } else {
            initView.loading_bar.visibility = View.VISIBLE
            networkController.getRatingSummary(sessionController().driverModel!!.id!!, Utils.getAuthToken(activity))
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with register in onResume, so the subscriber is never registered twice; EventBus
        // throws on a second registration.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    /**
     * Any ErrorModel on the bus hides the bar, whichever request failed.
     */
    @Subscribe
    fun onError(model: ErrorModel) {
        initView.loading_bar.visibility = View.GONE
    }

    @Subscribe
    fun onResponse(response: String) {
        // JSONObject and getString throw if the reply is not JSON or a key is missing.
        val jsonObject = JSONObject(response)
        initView.rating_count_tv.text = jsonObject.getString("five_start_rating_count")
        // The value is passed through toFloat, so "4" is shown as "4.0".
        initView.rating_star_tv.text = jsonObject.getString("average_rating").toFloat().toString()
        initView.confirm_rate_tv.text = jsonObject.getString("confirmation_rate")
        initView.cancel_rate_tv.text = jsonObject.getString("cancellation_rate")
        initView.rider_compliments_tv.text = jsonObject.getString("total_rider_compliments")
        // With the key absent the FAQ fallback stays.
        proTripsUrl = jsonObject.optString("pro_tips_url", proTripsUrl)
        initView.loading_bar.visibility = View.GONE
    }
}
