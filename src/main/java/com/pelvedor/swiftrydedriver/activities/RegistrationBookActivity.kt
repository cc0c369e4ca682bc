/*
 * Takes one photo of a document, from the camera or the gallery, shows it in license_iv and lets
 * the user go on to the next step. The take-photos button checks the storage and camera
 * permissions, then a dialog starts the camera or the gallery for a result. onActivityResult tells
 * the two apart by request code. For the camera, the output file's path is kept in
 * mCurrentPhotoPath: it is set before the camera starts, saved across recreation and read back
 * when the result returns. The class is open, and nextStep and titleRes are the values a subclass
 * can override.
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
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.utils.Utils
import java.io.File

open class RegistrationBookActivity : BaseActivity() {

    /** The step after this one, and this step's title: DrivingLicenseActivity changes both. */
    protected open val nextStep: Class<*> = CNICBackActivity::class.java
    protected open val titleRes = R.string.vehicle_registration_book

    /**
     * These request codes tell apart the two picker results and the permission request, so each
     * must differ from the others.
     */
    private val cameraImage = 1
    private val galleryImage = 2
    private val writePermission = 3


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The initializer of mCurrentPhotoPath runs at construction, before onCreate, so the path
        // restored here is not overwritten.
        mCurrentPhotoPath = savedInstanceState?.getString("photo_path") ?: ""
        setContentView(R.layout.activity_registration_book)
        initViews()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
    }


    private fun initViews() {

        findViewById<Button>(R.id.take_photos_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkSelfPermission()
            }
        })

        findViewById<Button>(R.id.continue_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Continue starts nextStep whether or not a photo has been set. This screen stays
                // on the back stack because it is not finished.
                val intent = Intent(this@RegistrationBookActivity, nextStep)
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.what_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@RegistrationBookActivity, WebActivity::class.java)
                intent.putExtra("URL", "google.com")
                intent.putExtra("title", getString(R.string.what_is_this))
                startActivity(intent)
            }
        })
    }

    private fun checkSelfPermission() {
        // If either permission is missing, both are requested together. The dialog opens only on a
        // tap made while both are already granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf
                    (Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), writePermission
            )
        } else {
            showImageDialog()
        }
    }

    private fun showImageDialog() {
        val options = arrayOf<CharSequence>(
            getString(R.string.take_photo),
            getString(R.string.choose_from_gallery),
            getString(R.string.cancel)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_photo))
        builder.setItems(options, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, item: Int) {
                // Labels are compared by content against the options array. Index 0 starts the
                // camera, index 1 the gallery, and index 2 (Cancel) only closes the dialog.
                if (options[item] == options[0]) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    val mImageUri: Uri
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        mImageUri = Uri.fromFile(createImageFile())
                    } else {
                        mImageUri = FileProvider.getUriForFile(
                            this@RegistrationBookActivity,
                            "com.pelvedor.swiftrydedriver.provider",
                            createImageFile()
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // With EXTRA_OUTPUT the camera writes the image to that file, so the camera
                    // case in onActivityResult does not read the result Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri)
                    startActivityForResult(intent, cameraImage)
                } else if (options[item] == options[1]) {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, galleryImage)
                } else {
                    dialog?.dismiss()
                }
            }
        })
        builder.show()
    }


    private var mCurrentPhotoPath = ""

    /**
     * The current time in milliseconds in the name gives each capture a new file in the external
     * storage root, for example 1234JPEG_Profile.jpg. The "file:" prefix lets Uri.parse turn the
     * path into a file Uri later, and removePrefix strips it again to reach the File.
     */
    private fun createImageFile(): File {
        val file = File(
            Environment.getExternalStorageDirectory().absolutePath +
                    File.separator +
                    System.currentTimeMillis() + "JPEG_Profile.jpg"
        )
        mCurrentPhotoPath = "file:" + file.absolutePath
        return file
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The screen may be recreated while the camera app is in front: the capture's path is kept.
        outState.putString("photo_path", mCurrentPhotoPath)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == cameraImage) {
                // The image is shown from the file Uri, and then the file is deleted if it exists,
                // so captures are not kept in storage.
                val uri: Uri = Uri.parse(mCurrentPhotoPath)
                findViewById<ImageView>(R.id.license_iv).setImageURI(uri)
                val f: File? = File(mCurrentPhotoPath.removePrefix("file:"))
                if (f!!.exists()) {
                    f!!.delete()
                }
            } else if (requestCode == galleryImage) {
                // Resolves the picked content Uri to a file path through the MediaStore DATA
                // column, or copies it into the cache when it has none, then decodes that file.
                val uri = data!!.data as Uri
                val projection: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(uri, projection, null, null, null)
                val picturePath = Utils.imagePath(this, cursor, uri)
                val bitmap = BitmapFactory.decodeFile(picturePath)
                // The bitmap is stretched to the view's current width and height, ignoring the
                // aspect ratio, with filtering off.
                val scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    findViewById<ImageView>(R.id.license_iv).width,
                    findViewById<ImageView>(R.id.license_iv).height,
                    false
                )
                findViewById<ImageView>(R.id.license_iv).setImageBitmap(scaledBitmap)
            }
        }
    }

    /**
     * The title comes from titleRes, so a subclass that overrides it renames the toolbar.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(titleRes)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow takes the same path as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }
}
