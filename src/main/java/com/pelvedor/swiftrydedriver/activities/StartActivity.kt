/*
 * Landing screen for drivers who are not signed in. Sign-in opens SigninActivity, and the store
 * icon opens the app's listing in the store app or falls back to a web page. Register goes through
 * checkSelfPermission, which either requests storage-write and camera permission together or opens
 * the registration page in WebActivity when both are already held. onRequestPermissionsResult
 * calls checkSelfPermission again only when every result came back granted, so the page opens on
 * that second pass.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View

import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : BaseActivity() {

    // Request code for the first two-permission request; onRequestPermissionsResult does not check
    // the code, so retry results with code 200 are handled the same way.
    private val writePermission = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        init()
    }

    private fun init(){

        sign_in_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@StartActivity,SigninActivity::class.java))
            }
        })

        register_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                checkSelfPermission()
            }
        })

        get_app_iv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                try {
                    // The market: URI needs a store app; if no activity can handle it,
                    // ActivityNotFoundException leads to the web fallback.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvedor.swiftryde")))
                }catch (e: ActivityNotFoundException){
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvedor.swiftryde")))
                }
            }
        })
    }

    private fun loadWebView(){

        // The session language becomes a path segment, so a language of en gives a URL ending in
        // /en/driver.
        val language = sessionController().language

        val url = "https://rides.example/$language/driver"

        val intent = Intent(this,WebActivity::class.java)
        // The URL and the screen title are passed to WebActivity under the keys "URL" and "title".
        intent.putExtra("URL",url)
        intent.putExtra("title",getString(R.string.registration))
        startActivity(intent)
    }

    // check storage and camera permissions, requesting them if missing
    private fun checkSelfPermission() {
        // If either permission is missing, both are requested together, even when one is already
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA), writePermission)
        else
            loadWebView()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // An empty permissions array, which the system passes when the request is interrupted,
        // leaves this false, so nothing opens.
        var allGranted = permissions.isNotEmpty()
        for (i in permissions.indices){

            // The first denied permission shows a dialog and is asked for again on its own with
            // request code 200, while the system still asks for it (after "don't ask again" it is
            // denied at once); that new result also comes back here.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Utils.infoDialog(this, "", getString(R.string.permission_required), false, false)
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    ActivityCompat.requestPermissions(this, arrayOf(permissions[i]), 200)
                allGranted =false
                break
            }

        }

        // The page opens once both permissions are held, the one granted earlier included.
        if (allGranted){
            // Re-checks instead of opening the page directly, so the page opens only if both
            // permissions are currently held.
            checkSelfPermission()
        }

    }
}
