/*
 * Settings screen for the navigation provider. On creation it ticks the map checkbox when the
 * Google Maps app is installed and clears it otherwise. Both the toolbar's up arrow and the back
 * key just finish the screen.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.pm.PackageManager
import android.os.Bundle

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R

import kotlinx.android.synthetic.main.activity_navigation_provider.*

class NavigationProviderActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_provider)
        init()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().currentActivity = this
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.navigation_provider)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (isGoogleMapsInstalled())
            map_cb.isChecked = true
        else
            map_cb.isChecked = false
    }

    private fun isGoogleMapsInstalled(): Boolean {
        // getApplicationInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the app is present.
        return try {
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }
}
