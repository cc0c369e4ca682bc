/*
 * Shows a web page in a WebView, taking its URL and toolbar title from the launching intent, and
 * lets the page pick files to upload through the system picker. init reads the extras and sets up
 * the view, then calls loadWebView. That installs a client that keeps every navigation inside this
 * view (or opens SigninActivity), and a chrome client that grants permission requests only to the
 * loaded page's origin. The file-chooser callbacks store the page's ValueCallback in mUMA or mUM
 * and start a picker with request code FCR; onActivityResult later hands the chosen Uri to that
 * stored callback and clears it. Back navigation walks the WebView history before finishing.
 */
package com.pelvedor.swiftrydedriver.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelvedor.swiftrydedriver.R

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_web.*

class PinkSlipActivity : BaseActivity() {

    // Also the reference origin that isPageOrigin compares permission requests against.
    private var webUrl : String = ""
    private var title : String = ""

    // Path string that onActivityResult falls back to when the picker returns no data.
    private var mCM: String? = null
    // Pending single-Uri callback from the openFileChooser overloads; answered and cleared in the
    // pre-Lollipop branch of onActivityResult.
    private var mUM: ValueCallback<Uri>? = null
    // Pending multi-Uri callback from onShowFileChooser; it must be answered exactly once, even
    // with null, before the page can open another chooser.
    private var mUMA: ValueCallback<Array<Uri>>? = null
    // Request code shared by every picker launch and checked in onActivityResult to recognise
    // their results.
    private var FCR = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        init()
    }

    private fun init(){
        // The caller must supply both the "URL" and "title" extras, because these are assigned to
        // non-null fields.
        webUrl = intent.getStringExtra("URL")
        title = intent.getStringExtra("title")
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        web_view.settings.javaScriptEnabled = true
        web_view.isHorizontalScrollBarEnabled = false
        web_view.settings.allowFileAccess = true

        // mediaPlaybackRequiresUserGesture only exists from API 17, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            web_view.settings.mediaPlaybackRequiresUserGesture = false

        // API 19 and above render the WebView on a hardware layer, and older devices use a
        // software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An HTTPS page loads no HTTP subresources.
            web_view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
            web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        loadWebView()
    }

    private fun loadWebView(){
        web_view.webViewClient = object : WebViewClient(){

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loading_bar.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String) {
                loading_bar.visibility = View.GONE
            }

            // Returning true means the WebView never loads the URL by itself. Every other link is
            // loaded explicitly into this same view, while a URL containing "driver-login" opens
            // SigninActivity and leaves the WebView on its current page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if(url.contains("driver-login"))
                    startActivity(Intent(this@PinkSlipActivity, SigninActivity::class.java))
                else
                    view.loadUrl(url)
                return true
            }

            override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError) {
            }
        }

        web_view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // PermissionRequest methods need API 21; on older devices the request is left
                // unanswered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isPageOrigin(request.origin))
                        request.grant(request.resources)
                    else
                        request.deny()
                }
            }
            // For Lollipop 5.0+ Devices
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                // Answer any earlier, still-pending request with null so that page is not left
                // waiting forever.
                if (mUMA != null) {
                    mUMA?.onReceiveValue(null)
                }
                mUMA = filePathCallback
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"

                val intentArray: Array<Intent> = arrayOf(Intent())
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                // The selection arrives in onActivityResult under request code FCR.
                startActivityForResult(chooserIntent, FCR)
                return true
            }

            // These overloads all store the single-Uri callback in mUM and ignore acceptType and
            // capture, so every file type is always offered. Only the pre-Lollipop branch of
            // onActivityResult ever answers mUM.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                this@PinkSlipActivity.mUM = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                this@PinkSlipActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR)
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                this@PinkSlipActivity.mUM = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                this@PinkSlipActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FCR)
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                this@PinkSlipActivity.mUM = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                this@PinkSlipActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR)
            }
        }
        web_view.loadUrl(webUrl)
    }

    private fun isPageOrigin(origin: Uri?): Boolean {
        // A missing origin or host is never treated as the page origin.
        if (origin == null || origin.host == null)
            return false
        val page = Uri.parse(webUrl)
        return origin.scheme.equals(page.scheme, ignoreCase = true) &&
                origin.host.equals(page.host, ignoreCase = true) &&
                origin.port == page.port
    }

    // Creates an empty .jpg in the public Pictures directory. createTempFile puts a random number
    // after the "img_<millis>_" prefix, so the names are unique, and it throws IOException when
    // the file cannot be created.
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = System.currentTimeMillis().toString()
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    // On Lollipop and above, mUMA is answered and cleared on every result, including a cancel
    // (null) or a different request code. This frees the page to open the chooser again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // For Lollipop 5.0+ Devices
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK && requestCode == FCR) {
                // With no pending callback there is nothing to deliver, so the result is dropped.
                if (mUMA == null) {
                    return
                }
                if (intent == null || intent.data == null) { // no picked data, fall back to the stored path
                    if (mCM != null) {
                        results = arrayOf(Uri.parse(mCM))
                    }
                } else {
                    // The picked content Uri is rebuilt from its string form into a one-element
                    // array.
                    val dataString = intent.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            mUMA?.onReceiveValue(results)
            mUMA = null
        } else {
            // Results for other request codes, or with no pending callback, are ignored and leave
            // mUM unchanged.
            if (requestCode != FCR || mUM == null) {
                return
            }
            var result: Uri? = null
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.data
            }
            mUM?.onReceiveValue(result)
            mUM = null
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Steps back through page history first and only closes the activity when there is none left.
    override fun onBackPressed() {
        if(web_view.canGoBack())
            web_view.goBack()
        else
            finish()
    }

    // The hardware back key is taken here while history remains; otherwise the default handling
    // applies.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {
            web_view.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
