/*
 * Lets the driver enter a fun-fact text and saves it. The text must be non-empty after trimming
 * and the device must be online; the value is then stored on the session's partner model, sent to
 * the server, and the screen closes. The toolbar's up arrow and the back key both just finish the
 * activity, and the policy link opens WebActivity with URL and title extras.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils
import kotlinx.android.synthetic.main.activity_fun.*

class FunActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fun)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen as the current activity each time it comes back to the foreground,
        // not only when it is first created.
        AppController.getInstance().setCurrentActivity(this)
    }


    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.driver_profile)

        policy_tv.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(v: View?) {
               val intent = Intent(this@FunActivity,WebActivity::class.java)
                intent.putExtra("URL","google.com")
                intent.putExtra("title", getString(R.string.driver_profile))
                startActivity(intent)
            }
        })

        save_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The trimmed text is what gets checked and saved, so input made only of spaces
                // counts as empty and shows the field error.
                var value=value_et.text.toString();
                value=value.trim()
                if(value.isEmpty())
                {
                    value_et.error=getString(R.string.field_is_required)
                    return
                }else if (!Utils.isInternetConnected(this@FunActivity)) {
                    Utils.infoDialog(this@FunActivity, "", getString(R.string.internet_connection_error), false,false)
                    return
                }else
                {
                    // The session copy is changed before the network call is made, so it keeps the
                    // new value whatever the server answers. The screen closes at once without
                    // waiting for a reply.
                    sessionController().partnerModel.fun_fact=value
                    networkController.updatePartnerDriverProfile(sessionController().driverModel.id!!, "fun_fact",value, Utils.getAuthToken(this@FunActivity))
                    onBackPressed()
                    return
                }
            }
        })


    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

}
