/*
 * Shows a driving-style summary in which three tappable rows (braking, acceleration, speed) each
 * open the same info dialog with their own title, texts and icon. A separate link opens
 * WebActivity. onCreateView inflates the layout and wires every listener through initViews.
 * infoDialog builds a non-cancelable AlertDialog from a custom layout, and that layout's close
 * view dismisses it.
 */
package com.pelvedor.swiftrydedriver.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.activities.WebActivity

import kotlinx.android.synthetic.main.dialog_summary.view.*
import kotlinx.android.synthetic.main.fragment_summary.view.*

class SummaryFragment : BaseFragment() {
    private lateinit var initView: View

    companion object {
        /**
         * Stores data in the arguments Bundle under the "DATA" key, so the framework keeps it
         * across recreation; nothing shown reads it.
         */
        fun newInstance(data: String): Fragment {
            val fragment = SummaryFragment()
            val args = Bundle()
            args.putString("DATA", data)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initView = inflater.inflate(R.layout.fragment_summary, container, false)
        initViews()
        return initView
    }

    private fun initViews() {
        // Each row passes a localized title and its own drawable. The subtitle and detail are
        // literal strings rather than string resources.
        initView.braking_ll.setOnClickListener {
            infoDialog(getString(R.string.braking), "Still analysing", "lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum ipsumlorum ipsum", R.drawable.braking2)
        }
        initView.acceleration_ll.setOnClickListener {
            infoDialog(getString(R.string.acceleration), "Still analysing", "lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum ipsumlorum ipsum", R.drawable.acceleration2)
        }
        initView.speed_ll.setOnClickListener {
            infoDialog(getString(R.string.speed), "Still analysing", "lorum ipsum lorum ipsum lorum ipsumlorum ipsumlorum ipsumlorum ipsum", R.drawable.speed2)
        }

        // Sends the page address under the "URL" extra and a localized screen title under "title".
        // Casting a null activity to Context throws, so this needs an attached host.
        initView.learn_more_tv.setOnClickListener {
            val intent = Intent(activity as Context, WebActivity::class.java)
            intent.putExtra("URL", "google.com")
            intent.putExtra("title", getString(R.string.driving_style))
            startActivity(intent)
        }
    }

    private fun infoDialog(title: String, subTitle: String, detail: String, icon: Int) {
        // context!! throws if the fragment has been detached by the time a row is tapped.
        val mBuilder = AlertDialog.Builder(context!!)
        // Disables dismissal by the back button and by touching outside, so in the shown code the
        // close_tv listener is the only way to close the dialog.
        mBuilder.setCancelable(false)
        // Inflated without a parent because the dialog provides its own container.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_summary, null)
        mBuilder.setView(dialogView)
        val mAlertDialog: AlertDialog = mBuilder.create()
        mAlertDialog.show()
        // The fields are filled after show(), which works because dialogView is the same view
        // the dialog displays.
        dialogView.title_tv.text = title
        dialogView.sub_title_tv.text = subTitle
        dialogView.detail_tv.text = detail
        dialogView.icon_iv.setImageResource(icon)

        // The lambda captures this particular dialog, so each close button dismisses only its own
        // dialog.
        dialogView.close_tv.setOnClickListener {
            mAlertDialog.dismiss()
        }
    }
}
