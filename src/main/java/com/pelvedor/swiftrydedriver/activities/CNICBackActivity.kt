/*
 * Lets the user supply a photo of an identity card's back side, from the camera or the gallery,
 * and shows it in license_iv. The take-photos button first checks storage and camera permissions,
 * then offers a choice dialog. The camera branch calls createImageFile, which records the target
 * path in mCurrentPhotoPath. That path is saved across recreation so onActivityResult can load the
 * capture. The gallery branch resolves the picked item to a file path through Utils.imagePath,
 * then decodes it and scales it to the view's size.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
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
import kotlinx.android.synthetic.main.activity_cnic_back.*

import java.io.File
import java.io.IOException

class CNICBackActivity : BaseActivity() {

    /**
     * These distinct request codes let onActivityResult tell a camera capture from a gallery pick.
     */
    private val cameraImage = 1
    private val galleryImage = 2
    /**
     * This is the request code for the combined storage and camera permission request.
     */
    private val writePermission = 3
    /**
     * Holds the "file:"-prefixed absolute path of the latest capture target, and is empty until
     * createImageFile runs.
     */
    private var mCurrentPhotoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start has no saved state, so the path starts empty.
        mCurrentPhotoPath = savedInstanceState?.getString("photo_path") ?: ""
        setContentView(R.layout.activity_cnic_back)
        initViews()
        setupToolbar()
    }
    private fun initViews() {
        take_photos_btn.setOnClickListener {
            checkSelfPermission()
        }
        continue_btn.setOnClickListener {
            val intent = Intent(this, CNICFrontActivity::class.java)
            startActivity(intent)
        }
        what_tv.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("URL","google.com")
            intent.putExtra("title",getString(R.string.what_is_this))
            startActivity(intent)
        }
    }

    private fun checkSelfPermission() {
        // Both permissions are needed: the camera to capture, and write storage because the
        // capture file sits at the external storage root.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showImageDialog()
        } else {
            val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
            // Both permissions are asked for together under one request code, and the dialog is
            // not shown on this tap.
            ActivityCompat.requestPermissions(this,permissions,writePermission)
        }
    }

    private fun showImageDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.take_photo),
            getString(R.string.choose_from_gallery),
            getString(R.string.cancel))

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_photo))
        // The tapped row index selects the action by comparing its label with the first two
        // options; any other row dismisses.
        builder.setItems(options, DialogInterface.OnClickListener() {dialog, item ->
            when {
                options[item] == options[0] // Camera
                -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(
                            MediaStore.EXTRA_OUTPUT
                            , Uri.fromFile(createImageFile())
                        )
                        startActivityForResult(intent, cameraImage)
                    } else {
                        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        // The authority must match a FileProvider declared for this app, with
                        // paths covering the file's directory, or getUriForFile throws
                        // IllegalArgumentException.
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            "com.pelvedor.swiftrydedriver.provider", createImageFile()
                        )
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // This grants the camera app read access to photoURI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivityForResult(intent, cameraImage)
                    }
                }
                options[item] == options[1] // Choose from gallery
                -> {
                    // Opens a picker over images in shared external storage, and the chosen item's
                    // content Uri comes back in the result Intent.
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(intent, galleryImage)
                }
                else // Cancel
                -> {
                    dialog.dismiss()
                }
            }
        })
        builder.show()
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {

        // Each call yields a new name from the current milliseconds: 1234 gives "<external
        // root>/1234JPEG_Profile.jpg". Only the path is made here, and the camera app writes the
        // file.
        val file = File("${Environment.getExternalStorageDirectory().absolutePath}${File.separator}${System.currentTimeMillis()}JPEG_Profile.jpg")
        // The "file:" prefix makes Uri.parse yield a file-scheme Uri in onActivityResult, where
        // removePrefix turns it back into a plain path.
        mCurrentPhotoPath = "file:${file.absolutePath}"
        return file
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The screen may be recreated while the camera app is in front: the capture's path is kept.
        outState.putString("photo_path", mCurrentPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results leave the view unchanged.
        if(resultCode == RESULT_OK) {

            if(requestCode == cameraImage) {
                license_iv.setImageURI(Uri.parse(mCurrentPhotoPath))
                val file = File(mCurrentPhotoPath.removePrefix("file:"))

                if(file.exists()) {
                    file.delete()
                }
            }

            else if(requestCode == galleryImage) {
                // The gallery path assumes a result Intent is present. A chosen item with no file
                // path in the DATA column is copied into the cache.
                val imageUri = data!!.data
                // The DATA column holds the item's file path when the provider exposes one.
                val filePathColumns = arrayOf(MediaStore.Images.Media.DATA)
                val c = contentResolver.query(imageUri, filePathColumns, null, null, null)
                val imagePath = Utils.imagePath(this, c, imageUri)
                val reducedBitmap = BitmapFactory.decodeFile(imagePath)
                // The view must already be laid out, since createScaledBitmap throws on a zero
                // width or height. Filtering is off, so the scaling is nearest-neighbour.
                license_iv.setImageBitmap(Bitmap.createScaledBitmap(reducedBitmap, license_iv.width, license_iv.height, false))

            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.cnic_back_side)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, which just finishes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

}
