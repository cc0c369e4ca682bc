/*
 * Shows a driving-style screen with a toolbar that navigates back and a two-tab pager holding a
 * summary page and a recent-trips page. onCreate inflates the layout and then sets up the toolbar
 * and the tabs in that order. onResume records this activity as the app controller's current
 * activity.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.PagerAdapter
import com.pelvedor.swiftrydedriver.fragment.RecentTripsFragment
import com.pelvedor.swiftrydedriver.fragment.SummaryFragment

class DrivingStyleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driving_style)
        setupToolbar()
        setupTabs()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the shared controller points at this screen again after
        // the user returns from another activity.
        AppController.getInstance().currentActivity = this
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.title = getString(R.string.driving_style)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so both ways out close the screen the
        // same way.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    private fun setupTabs() {
        val tabLayout = findViewById(R.id.tab_layout) as TabLayout
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val fragmentList = ArrayList<Fragment>()
        // The order of the list sets the order of the pages: summary first, then recent trips.
        fragmentList.add(SummaryFragment.newInstance(getString(R.string.summary)))
        fragmentList.add(RecentTripsFragment.newInstance(getString(R.string.recent_trips)))
        val adapter = PagerAdapter(supportFragmentManager, fragmentList)
        val viewPager = findViewById(R.id.pager) as ViewPager
        viewPager.adapter = adapter
        val tabs = findViewById(R.id.tab_layout) as TabLayout
        // Creates one tab per pager page and keeps tab selection and swiping in sync.
        tabs.setupWithViewPager(findViewById(R.id.pager) as ViewPager)
    }
}
