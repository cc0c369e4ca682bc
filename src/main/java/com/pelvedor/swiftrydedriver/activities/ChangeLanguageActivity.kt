/*
 * Lists the language names from R.array.languages with a single selection. Tapping a row clears
 * every flag, marks that row, and passes the same list to the adapter again to redraw it. The
 * selection lives only in langList in memory. The policy text opens a fixed URL in WebActivity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.LanguageAdapter
import com.pelvedor.swiftrydedriver.models.LanguageModel

import kotlinx.android.synthetic.main.activity_change_language.*

class ChangeLanguageActivity : BaseActivity() {
    lateinit var adapter: LanguageAdapter
    // Holds one LanguageModel per string in the array, all unselected at first; the adapter
    // receives this same list through setData.
    val langList = ArrayList<LanguageModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)
        init()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)

    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.change_language)
        policy_tv.setOnClickListener {
            startActivity(Intent(this@ChangeLanguageActivity, WebActivity::class.java).apply {
                putExtra("URL", "https://www.google.com")
                putExtra("title", getString(R.string.change_language))
            })
        }
        val str = resources.getStringArray(R.array.languages)
        for (i in str.indices) {
            langList.add(LanguageModel().apply {
                name = str[i]
                isSelected = false
            })
        }
        language_rv.layoutManager = LinearLayoutManager(this)
        // The click callback reads the lateinit adapter. That is safe because clicks can only
        // arrive after the adapter is assigned and attached.
        adapter = LanguageAdapter(this, object : LanguageAdapter.onItemClick {
            override fun itemClick(position: Int) {
                // Clearing every flag first keeps exactly one row selected: picking position 2
                // after position 0 leaves only position 2 true.
                for (i in langList.indices) {
                    langList[i].isSelected = false
                }
                langList[position].isSelected = true
                adapter.setData(langList)
            }

        })
        language_rv.adapter = adapter
        adapter.setData(langList)
        add_btn.setOnClickListener {

        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Back only finishes this screen.
    override fun onBackPressed() {
        finish()
    }
}
