package com.pelvedor.swiftrydedriver.activities

import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import com.google.android.gms.location.places.Place
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.SavedPlacesModel
import com.pelvedor.swiftrydedriver.utils.AutoCompleteHelper
import kotlinx.android.synthetic.main.activity_add_place.*

/**
 * Place search for the driver's destination. The suggestions for the typed text are listed below
 * the field; the chosen place fills the SavedPlacesModel passed in "DATA", which goes back to the
 * caller under "DATA" with the result code SetDestinationActivity.REQUEST_PLACE. Backing out
 * returns nothing.
 */
class AddPlaceActivity : BaseActivity() {

    private lateinit var savedPlacesModel: SavedPlacesModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_place)
        // "DATA" must be present: with no extra the cast fails and the screen crashes on open. The
        // model's other fields go back as they came.
        savedPlacesModel = intent.getParcelableExtra<SavedPlacesModel>("DATA") as SavedPlacesModel
        setupToolbar()
        initViews()
    }

    private fun initViews() {
        val autoList = ArrayList<AutoCompleteTextView>()
        autoList.add(place_actv)
        // No bounds: the helper already limits the suggestions to the driver's country.
        AutoCompleteHelper.getInstance().setDataSavePlace(this, autoList, places_lv, null,
            object : AutoCompleteHelper.ClickListener {
                override fun sendData(place: Place) {
                    savedPlacesModel.name = place.name.toString()
                    savedPlacesModel.latitude = place.latLng.latitude
                    savedPlacesModel.longitude = place.latLng.longitude
                    savedPlacesModel.place_id = place.id
                    savedPlacesModel.is_set = 1
                    val intent = Intent()
                    intent.putExtra("DATA", savedPlacesModel)
                    // The result code is REQUEST_PLACE, not RESULT_OK, so the caller must test for
                    // that code; the same model object goes back under "DATA".
                    setResult(SetDestinationActivity.REQUEST_PLACE, intent)
                    finish()
                }
            })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.set_destination)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }

    override fun onDestroy() {
        // AutoCompleteHelper is one shared instance (getInstance); its destructor runs here,
        // before the activity itself is torn down.
        AutoCompleteHelper.getInstance().destructor()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED and no data.
        finish()
    }
}
