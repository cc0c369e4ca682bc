/*
 * Shows the signed-in driver's profile and lets them replace the profile photo from the camera or
 * gallery, then uploads it. A tap on the photo runs checkSelfPermission, then
 * onRequestPermissionsResult when needed, then showImageDialog. The chosen picker returns to
 * onActivityResult, which previews the image and calls uploadPhoto. The reply comes back over the
 * event bus to onPhotoUpload or onError. mCurrentPhotoPath is shared by createImageFile,
 * onSaveInstanceState, onActivityResult and both bus handlers, which delete the captured file. The
 * loading bar's visibility doubles as the "upload in flight" flag that onPause and onBackPressed
 * read.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.models.DriverModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_edit_account.*

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class EditAccountActivity : BaseActivity() {

    /**
     * Request codes: cameraImage and galleryImage tell onActivityResult which picker answered, and
     * writePermission ties the permission request to onRequestPermissionsResult.
     */
    private val cameraImage = 1
    private val galleryImage = 2
    private val writePermission = 3
    // Path of the last camera capture, stored with a "file:" prefix
    private var mCurrentPhotoPath: String = ""
    private var locationManager: LocationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the capture path saved in onSaveInstanceState so a camera result can still find
        // its file after the screen is recreated; a fresh start leaves it empty.
        mCurrentPhotoPath = savedInstanceState?.getString("photo_path") ?: ""
        setContentView(R.layout.activity_edit_account)

        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.edit_account)

        // The current photo comes from the session's driver model; the placeholder shows while it
        // loads and also if loading fails.
        val driverModel: DriverModel = sessionController().driverModel
        Glide.with(this)
                .load(driverModel.image)
                .asBitmap()
                .placeholder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .into(profile_iv)

        profile_iv.setOnClickListener {
            checkSelfPermission()
        }

        phone_ll.setOnClickListener {
            val intent = Intent(this@EditAccountActivity, UpdatePhoneActivity::class.java)
            startActivity(intent)
        }

        email_ll.setOnClickListener {
            val intent = Intent(this@EditAccountActivity, UpdateEmailActivity::class.java)
            startActivity(intent)
        }

        address_ll.setOnClickListener {
            val intent = Intent(this@EditAccountActivity, UpdateAddressActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Storage and camera must both be held before the dialog opens; if either is missing, both are
     * requested together under writePermission, and that result comes back into this method.
     */
    private fun checkSelfPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showImageDialog()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), writePermission)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // The first denied permission shows a dialog and is asked again while the system still
            // asks for it (after "don't ask again" it is denied at once); with none denied, the
            // image dialog opens once both are held.
            writePermission -> {
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Utils.infoDialog(this, "",
                                getString(R.string.permission_required), false, false)
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                            ActivityCompat.requestPermissions(this, arrayOf(permissions[i]), writePermission)
                        return
                    }
                }
                // Checking again instead of opening the dialog directly means a result with every
                // grant leads to showImageDialog, while an empty result (a cancelled request) does
                // nothing.
                if (permissions.isNotEmpty()) checkSelfPermission()
            }
        }
    }

    private fun showImageDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_photo))
        builder.setItems(options) { dialog, item ->
            when {
                // The choice is found by comparing the tapped label with the labels at indexes 0
                // and 1, so any other index, such as Cancel, only closes the dialog.
                options[item] == options[0] -> {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()))
                    } else {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(this@EditAccountActivity,
                                        "com.pelvedor.swiftrydedriver.provider",
                                        createImageFile()))
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // createImageFile has already set mCurrentPhotoPath as a side effect by this
                    // point, so the result handler knows where the camera writes.
                    startActivityForResult(takePictureIntent, cameraImage)
                    dialog.dismiss()
                }
                options[item] == options[1] -> {
                    val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(pickPhoto, galleryImage)
                    dialog.dismiss()
                }
                else -> dialog.dismiss()
            }
        }
        builder.show()
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name is the current millis followed by a fixed suffix, e.g. 12345 gives
        // "12345JPEG_Profile.jpg" in the storage root; only a path is built here and the camera
        // app creates the file.
        val imageFileName = System.currentTimeMillis().toString() + "JPEG_Profile.jpg"
        val filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + imageFileName
        val imageFile = File(filePath)
        // onActivityResult, onError and onPhotoUpload all read this path and strip the "file:"
        // prefix before use.
        mCurrentPhotoPath = "file:" + imageFile.absolutePath
        return imageFile
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The screen may be recreated while the camera app is in front: the capture's path is kept.
        outState.putString("photo_path", mCurrentPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraImage) {
                // The camera wrote its image to the file named by createImageFile, so no data
                // comes with the result Intent.
                setImageByPath(mCurrentPhotoPath.removePrefix("file:"))

            } else if (requestCode == galleryImage) {
                // The gallery result is resolved to a file path through the media DATA column, or
                // copied into the cache when it has none, because uploadPhoto takes a path and not
                // a Uri.
                val selectedImage: Uri = data!!.data
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)
                val picturePath = Utils.imagePath(this, cursor, selectedImage)
                // The preview loads straight from the Uri while the upload of the resolved path
                // runs.
                Glide.with(this)
                        .load(selectedImage)
                        .into(profile_iv)
                uploadPhoto(picturePath)
            }
        }
    }

    private fun setImageByPath(path: String) {
        val bitmap = BitmapFactory.decodeFile(path)

        // The image is stretched to the view's current pixel size without keeping its aspect
        // ratio, and filtering is off (false).
        val bitmapScaled = Bitmap.createScaledBitmap(bitmap, profile_iv.width, profile_iv.height, false)
        profile_iv.setImageBitmap(bitmapScaled)
        uploadPhoto(path)
    }

    /**
     * The local file path goes as "avatar" with the language and driver id; the loading bar stays
     * visible until onPhotoUpload or onError hides it.
     */
    private fun uploadPhoto(path: String) {
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this@EditAccountActivity, "",
                    getString(R.string.internet_connection_error), false, false)
        } else {
            loading_bar.visibility = View.VISIBLE
            val data = JSONObject()
            data.put("language", sessionController().language)
            data.put("avatar", path)
            // The session driver must have an id here, otherwise !! throws.
            data.put("driver_id", sessionController().driverModel.id!!.toString())
            networkController.uploadPhoto("updateDriverPhoto", data,
                    false, Utils.getAuthToken(this))
        }
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        // On the bus while resumed, and while an upload that was in flight as the screen paused
        // has not answered yet.
        joinBus()

        // The fields are read again on every resume, so changes made in the phone, email and
        // address screens show up on return.
        val driverModel: DriverModel = sessionController().driverModel
        name_tv.text = driverModel.firstname
        last_name_tv.text = driverModel.lastname
        phone_tv.text = driverModel.mobile
        email_tv.text = driverModel.email

        // Non-empty parts are joined with ", ": location "Main St", city "Lagos", an empty state
        // and country "NG" give "Main St, Lagos, NG".
        var address = ""
        if (driverModel.location != "" && driverModel.location != null)
            address += driverModel.location + ", "
        if (driverModel.city_name != "" && driverModel.city_name != null)
            address += driverModel.city_name + ", "
        if (driverModel.state_name != "" && driverModel.state_name != null)
            address += driverModel.state_name + ", "
        if (driverModel.country_name != "" && driverModel.country_name != null)
            address += driverModel.country_name

        address_tv.text = address
    }

    override fun onPause() {
        super.onPause()
        // Passes whether an upload is in flight, which keeps the screen on the bus as described at
        // joinBus.
        leaveBus(loading_bar.visibility == View.VISIBLE)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Back and the toolbar up arrow do nothing while the loading bar shows, so the screen
        // stays open during an upload.
        if (loading_bar.visibility != View.VISIBLE) {
            finish()
        }
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        leaveBusIfPaused()
        Utils.infoDialog(this, "", model.message, false, false)
        if (mCurrentPhotoPath.isNotEmpty()) {
            val file = File(mCurrentPhotoPath.removePrefix("file:"))
            if (file.exists())
                file.delete()
            mCurrentPhotoPath = ""
        }
    }

    @Subscribe
    fun onPhotoUpload(returnPhoto: String) {
        loading_bar.visibility = View.GONE
        leaveBusIfPaused()
        if (mCurrentPhotoPath.isNotEmpty()) {
            val file = File(mCurrentPhotoPath.removePrefix("file:"))
            if (file.exists())
                file.delete()
            mCurrentPhotoPath = ""
        }

        val driverModel = sessionController().driverModel
        driverModel.image = returnPhoto
        AppDatabase.getDatabase(this).driverDao().insertOrReplaceUser(sessionController().driverModel)
        Toast.makeText(this, getString(R.string.photo_uploaded_successfully), Toast.LENGTH_SHORT).show()
    }
}
