/*
 * Shows the driver's rating breakdown: rated and total trip counts, the average rating, and one
 * bar per star level from one to five. Each onResume checks connectivity, then requests the rating
 * details using the session's driver id and the auth token. The result arrives on the EventBus
 * either as an ErrorModel for onError or as a JSONObject for onResponse. Registration in onResume
 * is undone in onPause, so events are handled only while the screen is in the foreground. Both
 * handlers hide the loading bar that onResume shows.
 */
package com.pelvedor.swiftrydedriver.activities

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_rating_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class RatingDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating_detail)

        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.rating_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
        // Pairs with the unregister in onPause. The greenrobot EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this)

        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)

        } else {
            loading_bar.visibility = View.VISIBLE
            val id = sessionController().driverModel?.id
            // The outcome comes back asynchronously through onError or onResponse, not as a return
            // value.
            networkController.getRatingDetails(id!!, Utils.getAuthToken(this))
        }
    }

    @Subscribe
    fun onError(errorModel: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", errorModel.message, false, true)

    }

    @Subscribe
    fun onResponse(jsonObject: JSONObject) {
        // org.json's getString and getJSONArray throw if a key is missing, so the response must
        // carry these three fields and star_rating.
        lifetime_rated_trips_tv.text = jsonObject.getString("total_rated_trips")
        lifetime_trips_tv.text = jsonObject.getString("total_trips_taken")
        current_star_rating_tv.text = jsonObject.getString("average_rating")


        val ratings = jsonObject.getJSONArray("star_rating")
        for (i in 0 until ratings.length()) {
            val jsonObject = ratings.getJSONObject(i)

            // Entries without number_of_stars are skipped. A star level outside 1 to 5 matches no
            // branch and is ignored.
            if (jsonObject.has("number_of_stars")) {
                val rate = jsonObject.getInt("number_of_stars")
                // The count arrives as a string and is parsed with toInt. For example, "12" at
                // level 2 fills the 2-star bar to 12 and sets its label to "12".
                val stars = jsonObject.optString("rating")

                if (rate == 1) {
                    pb_1_star.progress = stars.toInt()
                    // The progress is set directly and then animated from 0 up to the same value,
                    // so the bar visibly fills.
                    animate(pb_1_star, stars.toInt())
                    tv_1_star.text = stars
                } else if (rate == 2) {
                    pb_2_star.progress = stars.toInt()
                    animate(pb_2_star, stars.toInt())
                    tv_2_star.text = stars
                } else if (rate == 3) {
                    pb_3_star.progress = stars.toInt()
                    animate(pb_3_star, stars.toInt())
                    tv_3_star.text = stars
                } else if (rate == 4) {
                    pb_4_star.progress = stars.toInt()
                    animate(pb_4_star, stars.toInt())
                    tv_4_star.text = stars
                } else if (rate == 5) {
                    pb_5_star.progress = stars.toInt()
                    animate(pb_5_star, stars.toInt())
                    tv_5_star.text = stars

                }
            }
        }
        loading_bar.visibility = View.GONE
    }

    private fun animate(progress: ProgressBar, value: Int) {
        // Drives the bar's progress property from 0 to value over 2000 ms. The value is measured
        // against the bar's own max.
        val animation = ObjectAnimator.ofInt(progress, "progress", 0, value)
        animation.duration = 2000

        animation.start()
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed, which simply finishes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

}
