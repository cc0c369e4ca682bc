/*
 * Shows three accessibility toggles (deaf, flash, vibrate) read from MyPreference and writes them
 * back when the screen is left. Each value starts as true when no saved value exists. Tapping a
 * whole row flips its control, but changes live only in the widgets until onBackPressed saves
 * them. The toolbar Up button is routed through onBackPressed, so both exits save.
 */
package com.pelvedor.swiftrydedriver.activities

import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.preferences.MyPreference

import kotlinx.android.synthetic.main.activity_access.*

class AccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)

        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.accessibility)

        val preference = MyPreference(this)
        // The default of true means a first visit shows all three options enabled.
        val deaf = preference.getBooleanFlagPrefrence(getString(R.string.is_deaf_pref), true)
        val flash = preference.getBooleanFlagPrefrence(getString(R.string.use_flash_pref), true)
        val vibrate = preference.getBooleanFlagPrefrence(getString(R.string.is_vibrate_pref), true)

        deaf_cb.isChecked = deaf
        flash_cb.isChecked = flash
        vibrate_switch.isChecked = vibrate

        // Each row toggles its own checkbox or switch, so the whole row acts as the touch target;
        // nothing is persisted here.
        deaf_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                deaf_cb.isChecked = !deaf_cb.isChecked
            }
        })

        flash_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                flash_cb.isChecked = !flash_cb.isChecked
            }
        })

        vibrate_ll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vibrate_switch.isChecked = !vibrate_switch.isChecked
            }
        })
    }

    // Sends the toolbar Up action through onBackPressed so leaving this way also saves the
    // toggles.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen with AppController as the current activity on every return to the
        // foreground.
        AppController.getInstance().setCurrentActivity(this)
    }

    // This is the only place the three flags are saved. It calls finish() directly rather than the
    // superclass back handling.
    override fun onBackPressed() {
        val preference = MyPreference(this)
        preference.saveBooleanFlagInPrefrence(getString(R.string.is_deaf_pref), deaf_cb.isChecked)
        preference.saveBooleanFlagInPrefrence(getString(R.string.use_flash_pref), flash_cb.isChecked)
        preference.saveBooleanFlagInPrefrence(getString(R.string.is_vibrate_pref), vibrate_switch.isChecked)

        finish()
    }

}
