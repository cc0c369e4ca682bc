/*
 * Shows a driver's personal documents and vehicle documents from the server, and lets the driver
 * replace one with a camera photo or a gallery image. init sends the status request. The
 * JSONObject delivered over EventBus reaches onResponse, which builds both lists and their
 * adapters. A tap stores the target (docItem, or vecItem plus vehicleFileTye) and documentType.
 * Control then passes through the permission check, the image dialog, an optional warning, the
 * camera or gallery, onActivityResult and uploadPhoto. onDocUpdate swaps in the edited entry.
 * documentType and the stored item are shared between the tap and the later upload, so they must
 * be set before checkSelfPermission runs.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.DriverDocAdapter
import com.pelvedor.swiftrydedriver.adapter.DriverVehicleAdapter
import com.pelvedor.swiftrydedriver.models.DriverDocModel
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.VehicleDocModel
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_documents.*

import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class DocumentsActivity : BaseActivity() {

    lateinit var context: Context
    /**
     * Request code for the camera intent; onActivityResult checks it to read the path from
     * mCurrentPhotoPath.
     */
    private val cameraImage = 1
    /**
     * Request code for the gallery pick; onActivityResult checks it to resolve the returned Uri
     * into a path.
     */
    private val galleryImage = 2
    /**
     * Request code shared by the combined and the single-permission requests;
     * onRequestPermissionsResult handles only this code.
     */
    private val writePermission = 3
    /**
     * 0 means a driver document and 1 a vehicle document. uploadPhoto and onDocUpdate both branch
     * on it, so it must still hold the tapped kind when the reply arrives.
     */
    var documentType = 0
    /**
     * 0 for camera and 1 for gallery, kept only so that the warning dialog's Continue button knows
     * which source to open.
     */
    var uploadType: Int = 0
    /**
     * Holds "file:" plus the absolute path of the last file made by createImageFile. It stays
     * empty until the camera is launched.
     */
    private var mCurrentPhotoPath = ""
    /**
     * The driver document being replaced. Its id is sent as document_id, and it is removed from
     * docList when the reply arrives.
     */
    private var docItem = DriverDocModel()
    internal var vecItem = VehicleDocModel()

    var docList = ArrayList<DriverDocModel>()
    var vehList = ArrayList<VehicleDocModel>()

    /**
     * Sent as file_type. The vehicle dialog sets it to one of three keys, and Cancel leaves the
     * previous value.
     */
    var vehicleFileTye = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)
        context = this
        init()
    }

    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.documents)

        driver_doc_rv.layoutManager = LinearLayoutManager(this)
        driver_vehicle_rv.layoutManager = LinearLayoutManager(this)

        // Without a connection only the error dialog shows, and both lists stay empty.
        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, true)
        } else {
            loading_bar.visibility = View.VISIBLE
            // The !! throws if the session's driver id is null. The loading bar stays visible
            // until onResponse or onError hides it.
            networkController.getUploadedDocumentStatus(sessionController().driverModel.id!!, Utils.getAuthToken(this))
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the register call in onResume, so events posted while the
        // screen is paused never reach this activity.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        // Any ErrorModel posted while the screen is resumed ends the loading state, whichever
        // request failed.
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", model.message, false, true)
    }

    @Subscribe
    fun onResponse(jsonObject: JSONObject) {

        val gson = Gson()
        val jsonArray = jsonObject.getJSONArray("driver_documents")
        // Fresh lists on each reply, so a repeated response replaces the data rather than
        // appending to it.
        docList = ArrayList()
        vehList = ArrayList()

        if (jsonArray.length() > 0) {
            for (i in 0 until jsonArray.length()) {
                val model = DriverDocModel()
                val item = jsonArray.getJSONObject(i)
                // Each missing key falls back to 0 or "", so a partial entry is still listed
                // instead of failing the parse.
                model.id = if (item.has("id")) {
                    item.getInt("id")
                } else {
                    0
                }

                model.doc_status = if (item.has("doc_status")) {
                    item.getInt("doc_status")
                } else {
                    0
                }

                model.doc_name = if (item.has("doc_name")) {
                    item.getString("doc_name")
                } else {
                    ""
                }

                model.doc_for = if (item.has("doc_for")) {
                    item.getString("doc_for")
                } else {
                    ""
                }

                model.doc_file = if (item.has("doc_file")) {
                    item.getString("doc_file")
                } else {
                    ""
                }

                model.doc_expires = if (item.has("doc_expires")) {
                    item.getString("doc_expires")
                } else {
                    ""
                }
                docList.add(model)
            }

            // The adapter keeps this same docList instance, which lets onDocUpdate change the list
            // in place and just call notifyDataSetChanged.
            driver_doc_rv.adapter = DriverDocAdapter(docList, object : DriverDocAdapter.onItemClickListener {

                override fun onViewClick(position: Int) {
                    val arrayList = arrayListOf<String>()
                    // Only the single file path is passed under "DATA".
                    arrayList.add(docList[position].doc_file)

                    val intent = Intent(this@DocumentsActivity, ViewDocumentActivitry::class.java)
                    intent.putStringArrayListExtra("DATA", arrayList)
                    startActivity(intent)
                }

                override fun onItemClick(position: Int) {
                    // Remembered for uploadPhoto's document_id and for removal in onDocUpdate.
                    docItem = docList[position]
                    documentType = 0
                    checkSelfPermission()
                }
            })
        } else {
            // An empty array hides the whole driver section and sets no adapter.
            driver_doc_ll.visibility = View.GONE
        }

        val vehicleArray = jsonObject.getJSONArray("vehicle_documents")
        if (vehicleArray.length() > 0) {
            for (k in 0 until vehicleArray.length()) {
                // Gson maps JSON keys directly onto VehicleDocModel fields; there are no defaults
                // as in the manual driver parse above.
                val model = gson.fromJson(vehicleArray.getJSONObject(k).toString(), VehicleDocModel::class.java)
                vehList.add(model)
            }

            driver_vehicle_rv.addItemDecoration(DividerItemDecoration(driver_vehicle_rv.context, DividerItemDecoration.VERTICAL))
            driver_vehicle_rv.adapter = DriverVehicleAdapter(context, vehList, object : DriverVehicleAdapter.onItemClickListener {
                override fun onViewClick(position: Int) {
                    vecItem = vehList[position]
                    val docsList = arrayListOf<String>()
                    // The !! throws if any of the three files is null. The viewer receives them in
                    // the order insurance, certificate, registration book.
                    docsList.add(vecItem.vehicle_insurance!!)
                    docsList.add(vecItem.safety_certificate!!)
                    docsList.add(vecItem.registration_book!!)

                    val intent = Intent(this@DocumentsActivity, ViewDocumentActivitry::class.java)
                    intent.putStringArrayListExtra("DATA", docsList)
                    startActivity(intent)
                }

                override fun onItemClick(position: Int) {
                    vecItem = vehList[position]
                    documentType = 1

                    // The three labels map by index to the keys vehicle_insurance,
                    // safety_certificate and registration_book. Index 3 is Cancel.
                    val vehicleOptions = arrayOf<CharSequence>("Vehicle insurance", "Safety certificate", "Registration book", getString(R.string.cancel))
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(getString(R.string.choose))
                    builder.setItems(vehicleOptions, DialogInterface.OnClickListener { dialog, item ->
                        if (vehicleOptions[item] == vehicleOptions[0]) {
                            vehicleFileTye = "vehicle_insurance"
                            dialog.dismiss()
                            checkSelfPermission()
                        } else if (vehicleOptions[item] == vehicleOptions[1]) {
                            vehicleFileTye = "safety_certificate"
                            dialog.dismiss()
                            checkSelfPermission()
                        } else if (vehicleOptions[item] == vehicleOptions[2]) {
                            vehicleFileTye = "registration_book"
                            dialog.dismiss()
                            checkSelfPermission()
                        } else {
                            dialog.dismiss()
                        }
                    })
                    builder.show()
                }
            })
        } else {
            driver_car_ll.visibility = View.GONE
        }

        loading_bar.visibility = View.GONE
    }

    @Subscribe
    fun onDocUpdate(response: String) {
        loading_bar.visibility = View.GONE

        if (documentType == 0) {
            val docs = JSONObject(response).getJSONObject("documents")
            // Removes the tapped entry and then appends the updated one. The replaced document
            // therefore moves to the end of the list.
            docList.remove(docItem)

            val model = DriverDocModel()
            // The reply names the id "document_id", not "id" as in the list response.
            model.id = if (docs.has("document_id")) {
                docs.getInt("document_id")
            } else {
                0
            }

            model.doc_status = if (docs.has("doc_status")) {
                docs.getInt("doc_status")
            } else {
                0
            }

            model.doc_name = if (docs.has("doc_name")) {
                docs.getString("doc_name")
            } else {
                ""
            }

            model.doc_for = if (docs.has("doc_for")) {
                docs.getString("doc_for")
            } else {
                ""
            }

            model.doc_file = if (docs.has("doc_file")) {
                docs.getString("doc_file")
            } else {
                ""
            }

            model.doc_expires = if (docs.has("doc_expires")) {
                docs.getString("doc_expires")
            } else {
                ""
            }
            docList.add(model)
            driver_doc_rv.adapter?.notifyDataSetChanged()
        } else if (documentType == 1) {
            val obj = JSONObject(response)
            // Any status other than 1 leaves the list unchanged; the loading bar was already
            // hidden above.
            if (obj.getInt("status") == 1) {
                val model = Gson().fromJson(obj.getJSONObject("vehicle").toString(), VehicleDocModel::class.java)
                // Replace the matching vehicle entry in place with the updated one
                if (vehList.size > 0) {
                    for (k in 0 until vehList.size) {
                        // A list entry is matched when its vehicle_id equals the reply's id.
                        // Copying id into vehicle_id keeps later uploads for this row sending the
                        // right vehicle_id. With no match nothing is replaced.
                        if (vehList[k].vehicle_id == model.id) {
                            vehList.removeAt(k)
                            model.vehicle_id = model.id
                            vehList.add(k, model)
                            driver_vehicle_rv.adapter?.notifyDataSetChanged()
                            break
                        }
                    }
                }
            }
        }
    }

    internal fun checkSelfPermission() {
        // Both storage and camera must be granted before the dialog opens. Otherwise both are
        // requested together under writePermission.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            showImageDialog()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA), writePermission)
        }
    }

    /**
     * The first denied permission is requested again by itself, while the system still asks for
     * it (after "don't ask again" it is denied at once). With none denied, the image dialog opens
     * once both are held.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == writePermission) {
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Utils.infoDialog(this, "", getString(R.string.permission_required), false, false)
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                        ActivityCompat.requestPermissions(this, arrayOf(permissions[i]), writePermission)
                    return
                }
            }
            // An empty permissions array, which the platform returns for an interrupted request,
            // does nothing here.
            if (permissions.isNotEmpty()) checkSelfPermission()
        }
    }

    private fun showImageDialog() {
        // Index 0 is the camera, 1 the gallery and 2 cancels.
        val options = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_photo))
        builder.setItems(options, DialogInterface.OnClickListener { dialog, item ->
            if (options[item] == options[0]) {
                // When admin approval is set, the chosen source is saved in uploadType and the
                // warning must be confirmed first.
                if (sessionController().isAdmin_approval) {
                    uploadType = 0
                    showWarningDialog()
                } else {
                    takeImage()
                }
            } else if (options[item] == options[1]) {
                if (sessionController().isAdmin_approval) {
                    uploadType = 1
                    showWarningDialog()
                } else {
                    openGallery()
                }
                dialog.dismiss()
            } else {
                dialog.dismiss()
            }
        })
        builder.show()
    }

    private fun showWarningDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.document_warning_message))
        builder.setPositiveButton(getString(R.string.continue_), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            // uploadType, set in showImageDialog, decides which source opens after Continue.
            if (uploadType == 0) {
                takeImage()
                dialog.dismiss()
            } else if (uploadType == 1) {
                openGallery()
            }
        }).setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }).show()
    }

    private fun takeImage() {
        val m_intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Below Android N a plain file Uri is passed. From N on, exposing a file Uri to another
        // app throws, so a FileProvider content Uri is used and read access is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            m_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()))
        } else {
            // createImageFile runs here, so mCurrentPhotoPath already names the target file before
            // the camera starts.
            m_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.pelvedor.swiftrydedriver.provider", createImageFile()))
            m_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivityForResult(m_intent, cameraImage)
    }

    private fun openGallery() {
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryImage)
    }

    private fun createImageFile(): File {
        val storageDir = Environment.getExternalStorageDirectory()
        // The file goes in the external storage root under the current millis plus a fixed suffix,
        // e.g. 12345JPEG_Profile.jpg.
        val path = storageDir.absolutePath + File.separator + System.currentTimeMillis() + "JPEG_Profile.jpg"
        val image = File(path)
        // The "file:" prefix is stripped again in onActivityResult before the path is uploaded.
        mCurrentPhotoPath = "file:" + image.absolutePath
        return image
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled camera or gallery result uploads nothing, and the stored target stays as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraImage) {
                // Uses the path stored at launch. The camera writes to that file, so no data
                // Intent is needed.
                val imgPath = mCurrentPhotoPath.removePrefix("file:")
                uploadPhoto(imgPath)
            } else if (requestCode == galleryImage) {
                // The !! throws if the gallery returns no result Intent.
                val selectedImage = data!!.data
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                // The gallery returns a content Uri. The MediaStore DATA column turns it into a
                // file path, read from the first row only; with no path it is copied into the cache.
                val cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)
                val imgPath = Utils.imagePath(this, cursor, selectedImage)
                uploadPhoto(imgPath)
            }
        }
    }

    /**
     * The request fields depend on documentType: document_id and picture for a driver document, or
     * vehicle_id, file_type and file for a vehicle document.
     */
    private fun uploadPhoto(imgPath: String) {
        val obj = JSONObject()
        obj.put("language", sessionController().language)
        obj.put("driver_id", sessionController().driverModel.id!!.toString())

        // Stays "updateDocument" if documentType is neither 0 nor 1, and the body then carries
        // only language and driver_id.
        var requestName = "updateDocument"
        if (documentType == 0) {
            requestName = "updateDocument"
            obj.put("document_id", docItem.id)
            obj.put("picture", imgPath)
        } else if (documentType == 1) {
            requestName = "updateVehicleDocument"
            obj.put("vehicle_id", vecItem.vehicle_id)
            obj.put("file_type", vehicleFileTye)
            obj.put("file", imgPath)
        }

        if (!Utils.isInternetConnected(this)) {
            Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
        } else {
            // The loading bar stays visible until onDocUpdate or onError hides it.
            loading_bar.visibility = View.VISIBLE
            networkController.uploadPhoto(requestName, obj, true, Utils.getAuthToken(this))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // finish() is called directly instead of super.onBackPressed(), so back simply closes this
        // screen.
        finish()
    }
}
