/*
 * Shows the driver's settings screen, with a language picker, links to the navigation provider and
 * access screens, and a volume slider saved to preferences. When online, onCreate asks
 * networkController for "getLanguages", and onResponse, subscribed on EventBus only between
 * onResume and onPause, fills langList with the reply. The language dialog reads langList and lets
 * the driver select one entry. Its confirm button stores that entry's symbol in SessionController,
 * applies it as the locale and restarts the app from SplashActivity. Until langList has entries,
 * tapping the language option only shows a toast.
 */
package com.pelvedor.swiftrydedriver.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.AppLanguageAdapter
import com.pelvedor.swiftrydedriver.controllers.SessionController
import com.pelvedor.swiftrydedriver.models.LanguageModel
import com.pelvedor.swiftrydedriver.models.LanguagesResponse
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Locale

class SettingsActivity : BaseActivity() {
    /**
     * A new adapter is built each time the dialog opens, so this is only set after the first call
     * to changeLanguageDialog.
     */
    private lateinit var adapter: AppLanguageAdapter
    /**
     * The response handler, the dialog and the adapter share this list, and each LanguageModel's
     * selected flag holds which language is picked.
     */
    private  val langList = ArrayList<LanguageModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        init()

        // When offline, no request is sent, so langList stays empty and the language option keeps
        // showing the loading toast.
        if (! Utils.isInternetConnected(this)){
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error),false, false)
        }else {
            val params = HashMap<String, String>()
            // LanguagesResponse::class.java is the type the reply is parsed into, and onResponse
            // subscribes for that same type.
            networkController.initRequest(this, "getLanguages", Request.Method.POST,
                    params, LanguagesResponse::class.java, false, findViewById<RelativeLayout>(R.id.loading_bar), false, false, true)

        }
    }

    private fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)

        }
        if (supportActionBar != null) {
            supportActionBar!!.title = getString(R.string.settings)

        }

        findViewById<TextView>(R.id.change_lang_tv).setOnClickListener {
            if (langList.size > 0) changeLanguageDialog()
            else Toast.makeText(applicationContext, getString(R.string.loading_languages), Toast.LENGTH_SHORT).show()

        }

        findViewById<TextView>(R.id.nav_tv).setOnClickListener {  startActivity(Intent(this, NavigationProviderActivity::class.java)) }

        findViewById<TextView>(R.id.access_tv).setOnClickListener {  startActivity(Intent(this, AccessActivity::class.java)) }

        // The volume is kept as 0 to 100 under the "volume" key with a default of 0, which matches
        // the seek bar max set below.
        var vol = MyPreference(this).getIntegerPrefrence("volume", 0)
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        val volume_seek_bar = findViewById<SeekBar>(R.id.volume_seek_bar)
        volume_seek_bar.max = 100
        // The progress is set before the listener is attached, so restoring the saved value does
        // not write it back.
        volume_seek_bar.progress = vol;
        volume_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Each change is saved immediately, whether it comes from the user or from code,
                // because fromUser is not checked.
                vol = progress
                MyPreference(this@SettingsActivity).saveIntegerInPrefrence("volume",vol)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onPause() {
        super.onPause()
        // This pairs with the register in onResume, since EventBus rejects registering a
        // subscriber that is already registered.
        EventBus.getDefault().unregister(this)
    }


    override fun onBackPressed() {
        finish()
    }

    fun changeLanguageDialog() {

        val builder = AlertDialog.Builder(this@SettingsActivity)
        builder.setCancelable(true)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_language, null)
        builder.setView(dialogView)
        val languageDialogShow = builder.create()
        languageDialogShow.show()

        val cancelButton = dialogView.findViewById<Button>(R.id.cancel_btn)
        cancelButton.setOnClickListener { languageDialogShow.dismiss() }

        val addButton = dialogView.findViewById<Button>(R.id.add_btn)
        addButton.setOnClickListener {
            // Only the first selected entry is applied; if nothing was tapped, the dialog just
            // closes and the language stays as it is.
            for (i in langList.indices) {
                if (langList[i].isSelected!!) {
                    SessionController.getInstance().setLanguage(langList[i].symbol)
                    setLocale(langList[i].symbol!!)
                    break
                }

            }

            languageDialogShow.dismiss()


        }

        val languageRv: RecyclerView
        languageRv = dialogView.findViewById(R.id.language_rv)
        languageRv.layoutManager = LinearLayoutManager(this@SettingsActivity)
        adapter = AppLanguageAdapter(this@SettingsActivity, object : AppLanguageAdapter.onItemClick {
            override fun itemClick(position: Int) {

                // This keeps a single selection: every flag is cleared, the tapped row is set, and
                // the list is pushed again so the rows redraw.
                for (i in langList.indices) {
                    langList[i].setSelected(false)
                }
                langList[position].setSelected(true)
                adapter.setData(langList)

            }
        })

        languageRv.adapter = adapter
        adapter.setData(langList)

    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this@SettingsActivity)
        EventBus.getDefault().register(this@SettingsActivity)
    }

    @Subscribe
    fun onResponse(response: LanguagesResponse) {
        langList.addAll(response.languages)

    }
    fun setLocale(lang: String) {
        val myLocale = Locale(lang)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        // The app's Resources configuration is changed in place, so strings loaded after this come
        // from the chosen language.
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
        finish()
        // Starting over from SplashActivity inflates the screens again under the new locale, after
        // this activity has finished.
        TaskStackBuilder.create(this)
                .addNextIntent(Intent(this, SplashActivity::class.java))
                .startActivities()
    }
}
