/*
 * Shows the profile of the driver stored in the session: photo, name, trip stats, languages,
 * recommended topics, home area and three free-text answers, with each row opening its own editing
 * screen. setLocalData renders everything from the partner model held by the session controller.
 * onResume first shows that cached copy, then requests a fresh profile over the network. The
 * EventBus response handler saves the parsed model back into the session and renders again.
 * EventBus registration lasts from onResume to onPause, so events posted while the screen is
 * paused are not delivered to it.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.BadgesAdapter
import com.pelvedor.swiftrydedriver.models.ComplementsModel
import com.pelvedor.swiftrydedriver.models.DriverPartnerModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class DriverProfileActivity : BaseActivity() {

    lateinit var adapter: BadgesAdapter
    /**
     * Backing list handed to BadgesAdapter in init; onResoponse clears and refills this same
     * instance, then notifies the adapter.
     */
    var list = ArrayList<ComplementsModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_profile)
        init()

        // setLocalData needs a partner model already saved in the session, because its !! throws
        // when none is stored.
        setLocalData()
    }

    private fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.driver_profile))

        findViewById<LinearLayout>(R.id.lang_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, LanguageActivity::class.java))
        })

        findViewById<LinearLayout>(R.id.location_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, WhereFromActivity::class.java))
        })

        findViewById<LinearLayout>(R.id.about_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, RecommendActivity::class.java))
        })

        findViewById<LinearLayout>(R.id.describe_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, DescribeActivity::class.java))
        })

        findViewById<LinearLayout>(R.id.fun_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, FunActivity::class.java))
        })

        findViewById<LinearLayout>(R.id.story_ll).setOnClickListener({
            startActivity(Intent(this@DriverProfileActivity, StoryActivity::class.java))
        })

        // Compliment badges scroll horizontally; the click callback below is empty, so tapping a
        // badge does nothing.
        findViewById<RecyclerView>(R.id.compliment_rv).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        adapter = BadgesAdapter(this@DriverProfileActivity, list, object : BadgesAdapter.ClickListener {
            override fun onRootClick(position: Int) {

            }

        })
        findViewById<RecyclerView>(R.id.compliment_rv).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // Registration comes before the network request so the reply can reach onResoponse. It is
        // paired with unregister in onPause because EventBus throws if the same subscriber
        // registers twice.
        EventBus.getDefault().register(this)
        // Re-renders from the session so edits made on the child screens show at once, before the
        // server replies.
        setLocalData()


        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            // The bar stays visible until onResoponse or onError hides it.
            findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.VISIBLE
            // The driver model's id must be non-null here, or !! throws before any request is
            // made.
            networkController.getPartnerDriverProfile(sessionController().getDriverModel().id!!, Utils.getAuthToken(this))
        }
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        Utils.infoDialog(this@DriverProfileActivity, "", model.message, false, true)
    }

    @Subscribe
    fun onResoponse(jsonObject: JSONObject) {
        findViewById<RelativeLayout>(R.id.loading_bar).visibility = View.GONE
        // Gson fills DriverPartnerModel's fields from the matching JSON keys.
        val model = com.google.gson.Gson().fromJson(jsonObject.toString(), DriverPartnerModel::class.java)
        // This must run before setLocalData at the end, which reads the model back from the
        // session rather than from this local variable.
        sessionController().setPartnerModel(model)
        list.clear()
        list.addAll(model.complimentList)
        adapter.notifyDataSetChanged()
        // trips_taken, rating and user_since must be present in the response; each !! throws if
        // one is missing.
        findViewById<TextView>(R.id.trips_tv).text = model.trips_taken!!.toString()
        findViewById<TextView>(R.id.rating_tv).text = model.rating!!
        findViewById<TextView>(R.id.months_tv).text = model.user_since!!

        setLocalData()

    }


    private fun setLocalData() {

        val partnerModel: DriverPartnerModel = sessionController().getPartnerModel()!!

        // The placeholder shows while the image loads and also when loading fails.
        Glide.with(this)
                .load(partnerModel.image!!)
                .asBitmap()
                .placeholder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .into(findViewById<CircleImageView>(R.id.profile_iv))

        findViewById<TextView>(R.id.name_tv).setText("" + partnerModel.firstname!! + " " + partnerModel.lastname)


        // Names are joined as "A, B and C", each in bold
        val knownLanguages = partnerModel.knownLanguages
        var knowsString = getString(R.string.knows) + " "
        if (knownLanguages.size == 1) {
            knowsString += "<b>" + knownLanguages[0].name + "</b>"
        } else {
            // Two names give "A and B", because the first index already hits the "and" branch. An
            // empty list skips the loop and leaves only the "knows" prefix. The comma is wrapped
            // in bold tags too.
            for (i in 0..knownLanguages.size - 1) {
                val model = knownLanguages[i]

                knowsString += "<b>" + model.name + "</b>"
                if (i + 1 == knownLanguages.size - 1) {
                    knowsString += " " + getString(R.string.and) + " "
                } else if (i + 1 != knownLanguages.size) {
                    knowsString += "<b>,</b> "
                }
            }
        }

        val recomendList = partnerModel.recommendList

        var aboutString = getString(R.string.ask_about) + " "
        if (recomendList.size == 1) {
            aboutString += "<b>" + recomendList[0].name + "</b>"
        } else {
            // The topics are joined the same way as the languages above, giving "A, B and C" with
            // bold names.
            for (i in 0..recomendList.size - 1) {
                val model = recomendList[i]
                aboutString += "<b>" + model.name + "</b>"
                if (i + 1 == recomendList.size - 1) {
                    aboutString += " " + getString(R.string.and) + " "
                } else if (i + 1 != recomendList.size) {
                    aboutString += "<b>,</b> "
                }

            }
        }
        // A missing area still renders the "from" prefix, followed by an empty bold tag.
        val address: String = partnerModel.partnerArea ?: ""

        var areaString = getString(R.string.from) + " " + "<b>" + address + "</b>"



        // The FROM_HTML_MODE_LEGACY flag needs API 24 (N), so older devices fall back to the
        // one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.knows_tv).setText(Html.fromHtml(knowsString, Html.FROM_HTML_MODE_LEGACY))
            findViewById<TextView>(R.id.from_tv).setText(Html.fromHtml(areaString, Html.FROM_HTML_MODE_LEGACY))
            findViewById<TextView>(R.id.about_tv).setText(Html.fromHtml(aboutString, Html.FROM_HTML_MODE_LEGACY))

        } else {
            findViewById<TextView>(R.id.knows_tv).setText(Html.fromHtml(knowsString))
            findViewById<TextView>(R.id.from_tv).setText(Html.fromHtml(areaString))
            findViewById<TextView>(R.id.about_tv).setText(Html.fromHtml(aboutString))
        }



        val describeString = partnerModel.describe_yourself ?: ""


        // A null or empty answer shows a prompt string inviting the driver to fill it in. The same
        // rule applies to the fun fact and story below.
        if (describeString.length != 0) {
            findViewById<TextView>(R.id.describe_tv).setText("" + describeString)
        } else {
            findViewById<TextView>(R.id.describe_tv).setText("" + getString(R.string.describe_yourself_in_a_few_words))
        }

        val funString = partnerModel.fun_fact ?: ""

        if (funString.length != 0) {
            findViewById<TextView>(R.id.fun_tv).setText("" + funString)
        } else {
            findViewById<TextView>(R.id.fun_tv).setText("" + getString(R.string.tell_us_a_fun_fact_about_yourself))
        }

        val storyString = partnerModel.favourite_story ?: ""

        if (storyString.length != 0) {
            findViewById<TextView>(R.id.story_tv).setText("" + storyString)
        } else {
            findViewById<TextView>(R.id.story_tv).setText("" + getString(R.string.what_s_your_favourite_swiftryde_story_to_tell))
        }

    }

    /**
     * Makes the toolbar's up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Back only closes this screen and does not pass the event on to the superclass.
        finish()
    }
}
