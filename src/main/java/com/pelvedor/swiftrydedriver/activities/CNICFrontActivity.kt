/*
 * Lets the driver take or pick a photo of the front of an identity card and shows it in
 * license_iv, then moves on to ChooseLocationActivity. Tapping take photos checks storage and
 * camera permissions and, if both are held, opens a dialog to use the camera or the gallery. Both
 * paths come back through onActivityResult, told apart by their request codes. A camera capture
 * goes to a timestamped file on external storage. Its "file:"-prefixed path is kept in
 * mCurrentPhotoPath, saved across recreation, and the file is deleted once it has been displayed.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils

import kotlinx.android.synthetic.main.activity_cnic_front.*

import java.io.File

class CNICFrontActivity : BaseActivity() {

    /**
     * Request codes: 1 marks a camera result and 2 a gallery result in onActivityResult, and 3
     * tags the permission request.
     */
    private val cameraImage = 1
    private val galleryImage = 2
    private val writePermission = 3
    /**
     * Holds "file:" plus the absolute path of the latest camera target; it stays empty until
     * createImageFile runs or a saved value is restored.
     */
    private var mCurrentPhotoPath: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first start there is no saved state, so the path starts as an empty string.
        mCurrentPhotoPath = savedInstanceState?.getString("photo_path") ?: ""
        setContentView(R.layout.activity_cnic_front)
        initViews()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }

    private fun initViews() {

        take_photos_btn.setOnClickListener {

            checkSelfPermission()
        }
        continue_btn.setOnClickListener {
            val i = Intent(this, ChooseLocationActivity::class.java)
            startActivity(i)
        }
    }

    private fun checkSelfPermission() {
        // The dialog opens only when both permissions are granted. If either is missing, both are
        // requested together under code writePermission and no dialog is shown from here.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showImageDialog()
        } else {
            val permissions =
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, permissions, writePermission)
        }
    }


    private fun showImageDialog() {
        val options: Array<CharSequence> = arrayOf(
            getString(R.string.take_photo), getString(R.string.choose_from_gallery),
            getString(R.string.cancel)
        )

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_photo))
        // The tapped item is matched by its text against the options array: index 0 starts the
        // camera, index 1 the gallery, and anything else (Cancel) just dismisses.
        builder.setItems(options) { di, i ->
            if (options[i] == options[0]) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Below Android N (API 24) a plain file URI is handed to the camera app. From N
                // on, file URIs cannot be shared with other apps, so a FileProvider content URI is
                // used and read access is granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()))
                } else {

                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            this, "com.pelvedor.swiftrydedriver.provider",
                            createImageFile()
                        )
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivityForResult(intent, cameraImage)
            } else if (options[i] == options[1]) {
                val intent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, galleryImage)
            } else
                di.dismiss()
        }
        builder.show()
    }

    private fun createImageFile(): File {
        // The name is the current time in milliseconds followed by "JPEG_Profile.jpg". Each call
        // therefore makes a new path and overwrites mCurrentPhotoPath; only a path is built here,
        // and nothing is written to disk.
        val filename = (Environment.getExternalStorageDirectory().absolutePath +
                File.separator + System.currentTimeMillis() + "JPEG_Profile.jpg")
        val imageFile = File(filename)
        // The "file:" prefix lets Uri.parse give a file URI for display, and it is stripped again
        // before deletion.
        mCurrentPhotoPath = "file:${imageFile.absolutePath}"
        return imageFile
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The screen may be recreated while the camera app is in front: the capture's path is kept.
        outState.putString("photo_path", mCurrentPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so the image already shown stays.
        if (resultCode == RESULT_OK) {
            if (requestCode == cameraImage) {
                // mCurrentPhotoPath survives a recreation through onSaveInstanceState.
                val imageUri = Uri.parse(mCurrentPhotoPath)
                license_iv.setImageURI(imageUri)
                // The captured file is removed once it has been shown
                val nameFile: String = mCurrentPhotoPath.removePrefix("file:")
                val file = File(nameFile)
                if (file.exists()) {
                    file.delete()
                }
            } else if (requestCode == galleryImage) {
                // The gallery picker is expected to return the chosen image URI in data; an image
                // with no file path is copied into the cache.
                val selectedImage = data!!.data
                // Only the MediaStore DATA column is requested; the cursor and the URI are both
                // passed on to Utils.imagePath.
                val filePath = arrayOf(MediaStore.Images.Media.DATA)
                val c =
                    contentResolver.query(selectedImage, filePath, null, null, null)
                val picturePath = Utils.imagePath(this, c, selectedImage)
                var bitmap = BitmapFactory.decodeFile(picturePath)
                // The bitmap is stretched to the view's current width and height without
                // filtering, so the image's aspect ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(
                    bitmap, license_iv.width, license_iv.height,
                    false
                )
                license_iv.setImageBitmap(bitmap)
            }

        }

    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.cnic_front_side)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finishes the screen before handing back navigation to the base implementation.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
}
