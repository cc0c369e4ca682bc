/*
 * Shows a vertical list built from the string list passed in the starting intent's "DATA" extra,
 * rendered by ViewDocumentAdapter in a RecyclerView under a toolbar titled with the all-documents
 * string. onCreate wires the list first and then initUI sets up the toolbar with an up arrow.
 * onResume records this screen as the current activity on AppController, and both the up arrow and
 * back end the screen with finish.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.ViewDocumentAdapter
import kotlinx.android.synthetic.main.activity_view_document.*

class ViewDocumentActivitry : BaseActivity() {

    private lateinit var adapter: ViewDocumentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_document)

        // getStringArrayListExtra returns null when the intent carries no "DATA" extra.
        val imgUrls = intent.getStringArrayListExtra("DATA")

        img_rv.layoutManager = LinearLayoutManager(this)
        adapter = ViewDocumentAdapter(this, imgUrls, object : ViewDocumentAdapter.ClickListener {
            override fun onRootClick(position: Int) {

            }
        })

        img_rv.adapter = adapter

        initUI()
    }

    private fun initUI() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.all_documents)
    }


    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the shared AppController field points at
        // whichever screen resumed last.
        AppController.getInstance().currentActivity = this
    }


    // Routes the toolbar up arrow through onBackPressed so both paths close the screen the same
    // way.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
