/*
 * Shows a full-screen splash screen, then after 2000 ms opens MainActivity if a user id is saved
 * and the session driver id is non-zero, and StartActivity otherwise. The splash finishes in
 * either case.
 */
package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.preferences.MyPreference

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        Handler().postDelayed(object : Runnable{
            override fun run() {

                // Defaults to 0 when SigninActivity has never saved an id under this key.
                val id = MyPreference(this@SplashActivity).getLongPrefrence(getString(R.string.userId),0)

                // The session id is read only when the stored id is non-zero, and its !! throws if
                // that id is null.
                if (id == 0L || sessionController().driverModel.id!! == 0L) {
                    startActivity(Intent(this@SplashActivity, StartActivity::class.java))
                    finish()
                    return
                }

                startActivity(Intent(this@SplashActivity,MainActivity::class.java))
                finish()
            }
        },2000)
    }

    /**
     * The empty body makes Back do nothing while the splash is showing.
     */
    override fun onBackPressed() {

    }

}
