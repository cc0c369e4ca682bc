/*
 * Runs the driver's screen for one booking, from heading to the pickup, through the ride, to
 * completion or cancellation. setUI reads the booking JSON from the "response" extra into rider
 * details, waypoints and the starting state. onMapReady then starts location updates and marker
 * drawing, and each location fix moves the car marker, stores its bearing and sends the stored
 * location to the server. Server answers arrive as EventBus events (startTrip, completeTrip,
 * cancelBooking, onError, onNotifyRider) that update the views or move on to TripEndedActivity or
 * MainActivity. The waypoint index lives in preferences under "next_index", so a recreated screen
 * resumes at the same waypoint; receivers and EventBus are registered in onResume and released in
 * onPause.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.transition.TransitionManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.adapter.CancelReasonAdapter
import com.pelvedor.swiftrydedriver.db.AppDatabase
import com.pelvedor.swiftrydedriver.dialogs.ChoiceDialog
import com.pelvedor.swiftrydedriver.interfaces.TwoChoiceDialog
import com.pelvedor.swiftrydedriver.marker.MarkerAnimation
import com.pelvedor.swiftrydedriver.models.*
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.GenericModel
import com.pelvedor.swiftrydedriver.models.NotificationRequestModel
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.services.UpdateDriverLocation
import com.pelvedor.swiftrydedriver.utils.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.transitionseverywhere.Rotate

import kotlinx.android.synthetic.main.activity_enroute.*

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as OnMapReadyCallback so the map fragment hands over the GoogleMap, and as LocationListener
 * so it gets the fixes requested in loadLocation. Both callbacks work on the same fields
 * (currentLatLng, next_index, the markers).
 */
class EnRouteActivity : BaseActivity(), OnMapReadyCallback, LocationListener {

    /**
     * Read from booking_details in setUI, copied into the session controller, and sent with the
     * start, complete and cancel calls.
     */
    var bookingId = 0
    private lateinit var cancelReasonAdapter: CancelReasonAdapter
    /**
     * Metres of the segment last measured in the complete-trip loop; it only carries a value from
     * one loop step to the sum.
     */
    var distance = 0.0
    private lateinit var googleMap: GoogleMap
    /**
     * Assigned in onMapReady and again in onResume; onPause and onDestroy use it to stop the
     * location updates.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Replaced by startDirectionCall on each map-ready callback, and cancelled in onDestroy and
     * completeTrip.
     */
    private var networkTimer: Timer? = null
    /**
     * Built anew by callDirectionAPI before each schedule, then run every minute after a 5 second
     * delay.
     */
    private var networkTimerTask: TimerTask? = null
    // Index of the waypoint currently driven towards, persisted in preferences
    private var next_index = 0
    /**
     * Flipped on each tap of the name row; it decides whether the arrow turns to 180 or 360
     * degrees.
     */
    private var openDetail = false
    /**
     * The car marker. It is created once in redrawCar and then only animated; with a remote icon
     * it stays null until Glide has loaded the bitmap.
     */
    private var positionMarker: Marker? = null
    /**
     * Taken from rider_details; sent with confirmPickup and handed to TripEndedActivity.
     */
    private var riderId = 0
    /**
     * Set by the first "IsDriving" broadcast that reports 0, so later not-driving reports from the
     * receiver or onCheckStatus do nothing.
     */
    private var showedTripEnded = false
    /**
     * Sum in metres over all stored driver locations, rebuilt from 0 each time the driver confirms
     * completion.
     */
    var totalDistance = 0.0
    /**
     * Read from the booking; any non-zero value makes setUI open the screen directly in the
     * started state.
     */
    var towardsDestination = 0
    var tripFlag = false
    /**
     * Limits waypoint advancing in onLocationChanged to a started trip, and makes the navigation
     * button aim at endLatLng instead of the pickup.
     */
    private var tripStarted = false
    private var response = JSONObject()
    private var startLatLng = LatLng(0.0, 0.0)
    /**
     * Always waypoint 0; it is the navigation target until the trip starts.
     */
    private var pickupLatLng = LatLng(0.0, 0.0)
    /**
     * Last known position, (0,0) until loadLocation or the first fix sets it; it is sent as the
     * position for the start and complete calls.
     */
    var currentLatLng = LatLng(0.0, 0.0)
    /**
     * Set once in setUI: the waypoint at next_index, or waypoint 1 when next_index is 0, so it
     * always lies past the pickup.
     */
    private var endLatLng = LatLng(0.0, 0.0)
    private var phoneNumber = ""
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult; the answer is
     * matched on this value.
     */
    private val locationPemission = 200
    private val tripRouteList = ArrayList<LatLng>()
    /**
     * Parsed from the booking's waypoints string; index 0 is the pickup, and next_index points
     * into this list.
     */
    private var wayPointsArray: ArrayList<LatLng> = ArrayList()
    /**
     * Waypoint markers drawn by addMarkers, which takes each of them off the map before drawing
     * new ones.
     */
    private var markerList: ArrayList<Marker> = ArrayList()
    var firstTimeLocationUpdate = true
    /**
     * Value of map_marker from the booking; when empty, redrawCar uses the built-in drawable
     * instead of loading an image.
     */
    private var vehicleIcon = ""
    /**
     * Empty model until a reason is tapped; its charge value sets the charge flag, and its id goes
     * with the cancel call.
     */
    private var selectedReasonModel = CancelReasonModel()
    /**
     * Title of the chosen reason, or the trimmed typed text for reasons that take input; when
     * empty, the reason dialog will not go on.
     */
    private var selectedReasonText = ""
    /**
     * Shown in location_tv in place of the pickup address once the trip is started or restored as
     * started.
     */
    private var destinationAddress = ""

    /**
     * Listens for the local "IsDriving" broadcast. A missing "DATA" extra defaults to 0, so it
     * counts as not driving; the first such report clears the session booking id, and later ones
     * are ignored.
     */
    private var drivingStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isDriving = intent.getIntExtra("DATA", 0)
            if (!showedTripEnded) {
                if (isDriving == 0) {
                    showedTripEnded = true
                    sessionController().bookingId = 0
                }
            }
        }
    }

    /**
     * The layout has to be set before init, because init reaches the synthetic views at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enroute)
        init()
    }

    /**
     * Wires every button, then asks for the map asynchronously; the rest of the setup goes on in
     * onMapReady.
     */
    private fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.ride)
        setUI()

        notify_rider.setOnClickListener {
            // The button's text doubles as its state: once onNotifyRider sets rider_notified,
            // later taps only show a toast.
            if (notify_rider.text == getString(R.string.rider_notified)) {
                Toast.makeText(this, getString(R.string.rider_already_notified), Toast.LENGTH_SHORT).show()
            } else {
                if (!Utils.isInternetConnected(this)) {
                    Utils.infoDialog(this, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    loading_bar.visibility = View.VISIBLE
                    // The loading bar stays visible until an EventBus result, such as
                    // onNotifyRider or onError, hides it.
                    networkController.confirmPickup(sessionController().driverModel.id!!, riderId, bookingId, Utils.getAuthToken(this@EnRouteActivity))
                }
            }
        }

        name_ll.setOnClickListener {
            // Both transition libraries are started so that the size changes and the arrow
            // rotation animate together.
            openDetail = !openDetail
            TransitionManager.beginDelayedTransition(transition_view)
            com.transitionseverywhere.TransitionManager.beginDelayedTransition(transition_view, Rotate())
            if (openDetail) {
                name_arrow_iv.rotation = 180f
            } else {
                com.transitionseverywhere.TransitionManager.beginDelayedTransition(transition_view, Rotate())
                name_arrow_iv.rotation = 360f
            }

            // The detail views toggle only before the trip starts; after startedTrip the text
            // reads complete_trip, so a tap only turns the arrow.
            if (trip_button_text.text == getString(R.string.start_trip)) {
                detail_ll.visibility = if (detail_ll.visibility == View.GONE) View.VISIBLE else View.GONE
                payment_type_tv.visibility = if (payment_type_tv.visibility == View.GONE) View.VISIBLE else View.GONE
                trip_rl.visibility = if (trip_rl.visibility == View.GONE) View.VISIBLE else View.GONE
            }
        }

        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        call_btn.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
            startActivity(intent)
        }

        sms_btn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null))
            startActivity(intent)
        }

        // Cancel flow: confirm, then pick a reason if the session holds any (reasons are requested
        // in onResume), then the charge sheet, then cancelBooking with confFlag 0.
        cancel_btn.setOnClickListener {
            val message = getString(R.string.cancel_booking_confirmation)

            ChoiceDialog(this)
                    .ShowDialog(message, object : TwoChoiceDialog {
                        override fun positiveClick() {
                            // With no reasons loaded, the reason step is skipped and
                            // selectedReasonModel keeps its current value.
                            if (sessionController().reasonsList.size > 0) {
                                showReasonDialog()
                            } else {
                                chargeRiderDialog()
                            }
                        }

                        override fun negativeClick() {}
                    })
        }

        trip_rl.setOnClickListener {


            // The button text decides the action: complete_trip means complete, any other text
            // means start.
            if (trip_button_text.text == getString(R.string.complete_trip)) {

                ChoiceDialog(this@EnRouteActivity).ShowDialog(getString(R.string.complete_trip_confirmation), object : TwoChoiceDialog {
                    override fun positiveClick() {
                        if (!Utils.isInternetConnected(this@EnRouteActivity)) {
                            Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.internet_connection_error), false, false)
                        } else {
                            try {
                                // Every recorded driver location of this trip; completeTrip
                                // deletes them all once the server confirms.
                                val list = AppDatabase.getDatabase(this@EnRouteActivity).driverLocationDao().allLocations
                                totalDistance = 0.0
                                // Sums consecutive segments, n points giving n-1 of them: points
                                // A, B, C with A to B at 120 m and B to C at 80 m give 200 m. An
                                // empty list gives 0; a null list throws, the catch swallows it,
                                // and nothing is sent.
                                for (i in 0 until list!!.size - 1) {
                                    val item1 = list[i]
                                    val item2 = list[i + 1]
                                    val location1 = LatLng(item1.latitude, item1.longitude)
                                    val location2 = LatLng(item2.latitude, item2.longitude)
                                    if (i + 1 != 0) {
                                        distance = SphericalUtil.computeDistanceBetween(location1, location2)
                                    } else {
                                        distance = SphericalUtil.computeDistanceBetween(location1, location2)
                                    }
                                    totalDistance += distance
                                }
                                loading_bar.visibility = View.VISIBLE
                                // The same points, encoded into one polyline string, go to the
                                // server together with the distance.
                                val path = list.map { location -> LatLng(location.latitude, location.longitude) }
                                // The answer arrives as the completeTrip(JSONObject) event.
                                networkController.completeTrip(bookingId, currentLatLng.latitude, currentLatLng.longitude,
                                        Utils.getAuthToken(this@EnRouteActivity), PolyUtil.encode(path), totalDistance)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun negativeClick() {}
                })


            } else {
                // Here the connection is checked before the confirmation; in the complete branch
                // it is checked after it.
                if (!Utils.isInternetConnected(this@EnRouteActivity)) {
                    Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.internet_connection_error), false, false)
                } else {
                    ChoiceDialog(this)
                            .ShowDialog("Are you sure you want to start the ride?", object : TwoChoiceDialog {
                                override fun positiveClick() {
                                    loading_bar.visibility = View.VISIBLE
                                    // Success arrives as the startTrip(GenericModel) event, which
                                    // switches the screen into the trip state.
                                    networkController.startTrip(bookingId, currentLatLng.latitude, currentLatLng.longitude, Utils.getAuthToken(this@EnRouteActivity))
                                }

                                override fun negativeClick() {}
                            })
                }
            }
        }

        // Opens directions from the current position to the pickup before the start, and to
        // endLatLng as set in setUI after it.
        nav_iv.setOnClickListener {
            val mSrcLat = currentLatLng.latitude
            val mSrcLng = currentLatLng.longitude
            val mDestLat: Double
            val mDestLng: Double
            if (tripStarted) {
                mDestLat = endLatLng.latitude
                mDestLng = endLatLng.longitude
            } else {
                mDestLat = pickupLatLng.latitude
                mDestLng = pickupLatLng.longitude
            }

            // ACTION_VIEW on this maps URL lets whichever installed app handles it show the route.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=$mSrcLat,$mSrcLng&daddr=$mDestLat,$mDestLng"))
            startActivity(intent)
        }

        (fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync(this)
    }

    /**
     * Any exception from parsing is swallowed, so a field keeps its default when parsing fails
     * before it is set.
     */
    private fun setUI() {
        response = JSONObject(intent.getStringExtra("response"))

        try {
            // finish() does not return; getJSONObject on the next line then throws, and the empty
            // catch skips the rest.
            if (!response.has("booking_details")) {
                finish()
            }
            val bookingObject = response.getJSONObject("booking_details")
            val riderObject = response.getJSONObject("rider_details")
            destinationAddress = bookingObject.getString("destination_location")
            vehicleIcon = bookingObject.optString("map_marker")
            rider_fname_tv.text = riderObject.getString("firstname") + " " + riderObject.getString("lastname")
            location_tv.text = bookingObject.getString("pickup_location")
            phoneNumber = riderObject.getString("mobile")
            riderId = riderObject.getInt("rider_id")
            Glide.with(this)
                    .load(riderObject.getString("image"))
                    .asBitmap()
                    .placeholder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(rider_pic)
            // Payment mode 0 is cash; any other value is shown as card payment.
            if (bookingObject.getInt("payment_mode") == 0) {
                payment_type_tv.text = getString(R.string.payment_on_cash)
            } else {
                payment_type_tv.text = getString(R.string.credit_card_payment)
            }

            bookingId = bookingObject.getInt("booking_id")
            sessionController().bookingId = bookingId
            // A stored index of 0 means a fresh booking and is written back as 0; any other value
            // resumes at the saved waypoint.
            if (MyPreference(this).getIntegerPrefrence("next_index", 0) == 0) {
                MyPreference(this).saveIntegerInPrefrence("next_index", 0)
                next_index = 0
                wayPointsArray = waypointsStringToList(bookingObject.getString("waypoints"))
            } else {
                next_index = MyPreference(this).getIntegerPrefrence("next_index", 0)
                wayPointsArray = waypointsStringToList(bookingObject.getString("waypoints"))
            }
            // Example: waypoints [pickup, drop] with next_index 0 make endLatLng the drop. With a
            // single waypoint, or an index past the list, this throws, and pickupLatLng and the
            // start state stay unset.
            endLatLng = LatLng(wayPointsArray[next_index].latitude, wayPointsArray[next_index].longitude)
            if (next_index == 0) {
                endLatLng = LatLng(wayPointsArray[next_index + 1].latitude, wayPointsArray[next_index + 1].longitude)
            }
            pickupLatLng = LatLng(wayPointsArray[0].latitude, wayPointsArray[0].longitude)
            // A non-zero value restores the started state without calling the start API again.
            towardsDestination = bookingObject.getInt("towards_destination")
            if (towardsDestination == 0) {
                tripStarted = false
            } else {

                location_tv.text = destinationAddress
                startedTrip()
            }


        } catch (e: Exception) {

        }
    }

    /**
     * Reads a JSON array of objects with latitude and longitude keys, in order. An empty array
     * gives an empty list, and a missing key throws a JSONException up to setUI.
     */
    private fun waypointsStringToList(mWaypoints: String): ArrayList<LatLng> {
        val list = ArrayList<LatLng>()
        val array = JSONArray(mWaypoints)
        var i = 0
        val length = array.length()
        while (i < length) {
            val item = array.getJSONObject(i)
            val latitude = item.getDouble("latitude")
            val longitude = item.getDouble("longitude")
            list.add(LatLng(latitude, longitude))
            i++
        }
        return list
    }

    /**
     * Asks whether to charge the rider. Yes sends a charge flag from the chosen reason, no sends
     * 0; both send confFlag 0, which the server may answer with status 2 to ask for confirmation.
     */
    fun chargeRiderDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.charge_rider_dialog, null, false)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        // Made not cancelable, so the driver has to pick yes or no; confirmCancelRide's sheet
        // leaves this out.
        bottomSheetDialog.setCancelable(false)

        view.findViewById<TextView>(R.id.title_tv).text = getString(R.string.charge_the_rider_title)
        view.findViewById<TextView>(R.id.message_tv).text = getString(R.string.charge_rider_message)

        view.findViewById<View>(R.id.yes_btn).setOnClickListener {
            if (!Utils.isInternetConnected(this@EnRouteActivity)) {
                Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.internet_connection_error), false, false)
            } else {
                bottomSheetDialog.dismiss()
                var charge = false
                // Mapping: a null charge means charge (1), 0 means no charge, and any other value
                // means charge.
                if (selectedReasonModel.getCharge() == null) {
                    charge = true
                } else if (selectedReasonModel.getCharge() == 0) {
                    charge = false
                } else {
                    charge = true
                }


                // confFlag 0 marks the first, unconfirmed cancel request.
                callCancelBooking(0, if (charge) 1 else 0)
            }
        }

        view.findViewById<View>(R.id.no_btn).setOnClickListener {
            if (!Utils.isInternetConnected(this@EnRouteActivity)) {
                Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.internet_connection_error), false, false)
            } else {
                bottomSheetDialog.dismiss()
                callCancelBooking(0, 0)
            }
        }
    }

    /**
     * Sends the reason id and text with the flags; the answer comes back as the
     * cancelBooking(String) event.
     */
    private fun callCancelBooking(confFlag: Int, chargeRider: Int) {
        loading_bar.visibility = View.VISIBLE
        networkController.cancelBooking(sessionController().driverModel.id!!, bookingId, confFlag, chargeRider, Utils.getAuthToken(this), selectedReasonModel.id.toString(), selectedReasonText)
    }

    /**
     * Runs after each getMapAsync, from init and from every onResume, so location updates, markers
     * and the timer restart each time.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setLocationButton()
        loadLocation()
        startDirectionCall()
    }

    private fun loadLocation() {
        // The request is made only when both permissions are missing; coarse location alone is
        // enough to go on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), locationPemission)
        } else {
            googleMap.isMyLocationEnabled = true
            googleMap.uiSettings.isCompassEnabled = true
            var bestLocation: Location? = null
            val providers = locationManager.getProviders(true)

            // GPS is used whenever the device has it, even if it is off, and network only
            // otherwise; updates come every 1000 ms or 1 m.
            if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, this)
            } else if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1f, this)
            }

            // Pick the most accurate last known location among the enabled providers
            val itr = providers.iterator()
            while (itr.hasNext()) {
                val provider = itr.next()
                val l = locationManager.getLastKnownLocation(provider) ?: continue
                if (bestLocation == null || l.accuracy < bestLocation.accuracy) {


                    bestLocation = l
                }
            }
            // With no last known location, the camera and the markers wait for the first
            // onLocationChanged.
            if (bestLocation != null) {
                currentLatLng = LatLng(bestLocation.latitude, bestLocation.longitude)
                adjustToLocation(currentLatLng)


                // A negative stored index is reset to 0 and saved, so list reads later start at
                // the pickup.
                if (next_index <= wayPointsArray.size) {
                    try {
                        if (next_index < 0) {
                            next_index = 0
                            MyPreference(this).saveIntegerInPrefrence("next_index", next_index)
                        }
                    } catch (e: Exception) {
                        --next_index
                        MyPreference(this).saveIntegerInPrefrence("next_index", next_index)
                        return
                    }
                }


                addMarkers()
            }
        }
    }

    /**
     * Handles only the answer to the request made in loadLocation; other request codes are
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == locationPemission) {
            for (i in permissions.indices) {
                // A denied permission is requested again while the system still asks for it
                // (after "don't ask again" it is denied at once), and the first granted one loads
                // the location.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Utils.infoDialog(this, "", getString(R.string.location_required), false, false)
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                        ActivityCompat.requestPermissions(this, arrayOf(permissions[i]), locationPemission)
                } else {
                    loadLocation()
                    return
                }
            }
        }
    }

    /**
     * Animates, rather than jumps, to the point at zoom 15; it is called on each fix, so the
     * camera follows the car.
     */
    private fun adjustToLocation(location: LatLng) {
        val cameraPosition = CameraPosition.Builder().target(location).zoom(15f).build()
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    /**
     * Clears the session booking id, stops location updates and cancels the timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        sessionController().bookingId = 0
        locationManager.removeUpdates(this)
        networkTimer?.cancel()
    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    /**
     * For each fix: store the bearing, move the car, redraw the waypoint markers, then check
     * whether the current waypoint was reached.
     */
    override fun onLocationChanged(location: Location) {
        // Reads the single stored location row, sets its bearing as a string and writes it back;
        // updateLocation later sends that bearing.
        val locationItem = AppDatabase.getDatabase(this).locationDao().location
        locationItem.bearing = location.bearing.toString()
        AppDatabase.getDatabase(this).locationDao().insert(locationItem)
        currentLatLng = LatLng(location.latitude, location.longitude)
        redrawCar(location)
        addMarkers()
        // Waypoints advance only after the start and while next_index is still inside the list.
        if (next_index < wayPointsArray.size && tripStarted) {
            val locationEnd = Location("")
            locationEnd.latitude = wayPointsArray[next_index].latitude
            locationEnd.longitude = wayPointsArray[next_index].longitude
            // Advances once the driver is within 10 metres of the waypoint.
            if (location.distanceTo(locationEnd) <= 10.0f) {
                // The stored value is reread before the increment, so the preference stays the
                // source: stored 1 near waypoint 1 becomes 2.
                next_index = MyPreference(this).getIntegerPrefrence("next_index", 0)
                MyPreference(this).saveIntegerInPrefrence("next_index", ++next_index)
            }
        }

    }

    /**
     * Takes the previous waypoint markers off the map, then adds one flat marker per waypoint.
     */
    private fun addMarkers() {
        for (g in markerList.indices) {
            markerList[g].remove()
        }
        for (g in wayPointsArray.indices) {
            val options = MarkerOptions()
            options.position(wayPointsArray[g]).flat(true)
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.live_map_locator))
            markerList.add(googleMap.addMarker(options))
        }
    }

    /**
     * Undoes onResume in pairs: the keep-screen-on flag, location updates, EventBus and both local
     * receivers.
     */
    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        locationManager.removeUpdates(this)
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this@EnRouteActivity).unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(this@EnRouteActivity).unregisterReceiver(drivingStatusReceiver)

    }

    /**
     * Marks this as the current activity, keeps the screen on, starts the UpdateDriverLocation
     * service, requests the map again (which leads to onMapReady) and fetches cancellation
     * reasons.
     */
    override fun onResume() {
        super.onResume()
        AppController.getInstance().setCurrentActivity(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startService(Intent(this, UpdateDriverLocation::class.java))
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        (fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync(this)
        EventBus.getDefault().register(this)
        LocalBroadcastManager.getInstance(this@EnRouteActivity).registerReceiver(broadcastReceiver, IntentFilter("TripCancelled"))
        LocalBroadcastManager.getInstance(this@EnRouteActivity).registerReceiver(drivingStatusReceiver, IntentFilter("IsDriving"))
        networkController.getCancellationReasonsDriver(Utils.getAuthToken(this@EnRouteActivity))
    }

    /**
     * Hands the local "TripCancelled" broadcast to onNewIntent, so the broadcast and a delivered
     * intent take the same path.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onNewIntent(intent)
        }
    }

    /**
     * Expects a "Model" extra holding NotificationRequestModel JSON, and throws if the extras are
     * missing. It passes the model on to MainActivity with TripCancelled set, clears the session
     * booking id and closes this screen.
     */
    override fun onNewIntent(intent: Intent) {
        val notificationResultModel = Gson().fromJson(intent.extras!!.getString("Model"), NotificationRequestModel::class.java)

        val intent = Intent(this@EnRouteActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("TripCancelled", true)
        intent.putExtra("Model", Gson().toJson(notificationResultModel))
        startActivity(intent)
        sessionController().bookingId = 0
        finish()
    }

    /**
     * Shared failure event for the network calls: hides the loading bar and shows the server
     * message.
     */
    @Subscribe
    fun onError(errorModel: ErrorModel) {
        loading_bar.visibility = View.GONE
        Utils.infoDialog(this, "", errorModel.message, false, false)
    }

    /**
     * The server confirmed the start: shows the destination, and moves the stored index one step,
     * for example 0 to 1, so the waypoint after the pickup becomes the target.
     */
    @Subscribe
    fun startTrip(model: GenericModel) {
        location_tv.text = destinationAddress
        tripStarted = true
        next_index = MyPreference(this).getIntegerPrefrence("next_index", 0)
        MyPreference(this).saveIntegerInPrefrence("next_index", ++next_index)
        startedTrip()
        Toast.makeText(this, model.title, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the arrival of the event matters here; the messages themselves are not read.
     */
    @Subscribe
    fun onNotifyRider(messages: ArrayList<String>) {
        loading_bar.visibility = View.GONE
        notify_rider.text = getString(R.string.rider_notified)
    }

    /**
     * Used both after startTrip and when setUI restores a started trip. It stores booking_id and
     * trip_started, switches the views to drop-off mode and sends the location once.
     */
    private fun startedTrip() {
        loading_bar.visibility = View.GONE
        MyPreference(this).saveStringInPrefrence("booking_id", bookingId.toString())
        MyPreference(this).saveBooleanFlagInPrefrence("trip_started", true)
        tripFlag = true
        sessionController().bookingId = bookingId
        TransitionManager.beginDelayedTransition(transition_view)
        reminder_ll.visibility = View.GONE
        detail_ll.visibility = View.GONE
        trip_button_text.text = getString(R.string.complete_trip)
        pick_tv.text = getString(R.string.drop_off)
        name_arrow_iv.visibility = View.GONE
        payment_type_tv.visibility = View.VISIBLE
        trip_rl.visibility = View.VISIBLE
        updateLocation()
    }

    /**
     * Restarts the repeating job: a new Timer and a new task, because a TimerTask can be scheduled
     * only once.
     */
    private fun startDirectionCall() {
        // onMapReady comes on every resume: the timer of the one before stops.
        networkTimer?.cancel()
        networkTimer = Timer()
        callDirectionAPI()
        // callDirectionAPI must run first, so networkTimerTask is set here; the job starts after 5
        // s and repeats every oneMint ms.
        networkTimer!!.scheduleAtFixedRate(networkTimerTask, 5000, oneMint.toLong())
    }

    private fun callDirectionAPI() {
        networkTimerTask = object : TimerTask() {
            override fun run() {}
        }
    }

    private fun directionAPI() {
        if (next_index < wayPointsArray.size) {
            networkController.directionApi(this, currentLatLng, wayPointsArray[next_index], false)
        }
    }

    /**
     * Receives the UpdateDriverLocation instance as an event, shows its arrival time and sends the
     * location again.
     */
    @Subscribe
    fun directionApi(tracker: UpdateDriverLocation) {
        time_tv.text = tracker.arrivalTime
        updateLocation()
    }

    /**
     * One minute in milliseconds: 1 × 60 × 1000 = 60000.
     */
    private val oneMint = 1 * 60 * 1000

    /**
     * The server confirmed completion. The trip's stored locations, preference flags, session id,
     * timer and polylines are cleared, then TripEndedActivity opens with the response, rider name,
     * riderId and bookingId.
     */
    @Subscribe
    fun completeTrip(jsonObject: JSONObject) {
        // Deleted so the next trip's distance and path start from an empty list.
        AppDatabase.getDatabase(this).driverLocationDao().deleteAll()
        MyPreference(this).clearStringData("trip_started")
        MyPreference(this).clearStringData("booking_id")
        tripFlag = false
        loading_bar.visibility = View.GONE
        sessionController().bookingId = 0
        // The timer exists only once onMapReady came.
        networkTimer?.cancel()
        UpdateDriverLocation.getInstance().setPolyLineString("")
        val locationItem = AppDatabase.getDatabase(this).locationDao().location
        locationItem.polylineString = ""
        AppDatabase.getDatabase(this).locationDao().insert(locationItem)
        val intent = Intent(this, TripEndedActivity::class.java)
        intent.putExtra("response", jsonObject.toString())
        intent.putExtra("name", rider_fname_tv.text.toString())
        intent.putExtra("riderId", riderId)
        intent.putExtra("bookingId", bookingId)
        TaskStackBuilder.create(this).addNextIntent(intent).startActivities()
        finish()
    }

    /**
     * Receives the raw JSON answer of the cancel call; a missing status or message throws, and
     * nothing here catches it.
     */
    @Subscribe
    fun cancelBooking(response: String) {
        loading_bar.visibility = View.GONE
        val responseJson = JSONObject(response)
        // Status 2 opens the confirmation sheet; any other status means the booking is cancelled:
        // its message is shown and OK returns to MainActivity.
        if (responseJson.getInt("status") == 2) {
            confirmCancelRide(responseJson.getString("message"))
        } else {
            infoDialog(this, "", responseJson.getString("message"), false, true)
        }
    }

    /**
     * Shows the server's warning in the charge sheet. Yes resends the cancel with confFlag 1 and
     * the charge flag; no only closes the sheet.
     */
    private fun confirmCancelRide(value: String) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.charge_rider_dialog, null, false)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        view.findViewById<TextView>(R.id.title_tv).text = getString(R.string.warning_title)
        view.findViewById<TextView>(R.id.message_tv).text = value

        view.findViewById<View>(R.id.yes_btn).setOnClickListener {
            if (!Utils.isInternetConnected(this@EnRouteActivity)) {
                Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.internet_connection_error), false, false)
            } else {
                bottomSheetDialog.dismiss()
                var charge = false
                if (selectedReasonModel.getCharge() == null) {
                    charge = true
                } else if (selectedReasonModel.getCharge() == 0) {
                    charge = false
                } else {
                    charge = true
                }
                // The session booking id is cleared before the confirmed cancel is sent.
                sessionController().bookingId = 0
                callCancelBooking(1, if (charge) 1 else 0)
            }
        }

        view.findViewById<View>(R.id.no_btn).setOnClickListener { v: View? -> bottomSheetDialog.dismiss() }
    }

    /**
     * Back does nothing, so the screen is left only through complete, cancel or the status and
     * broadcast paths.
     */
    override fun onBackPressed() {
        return
    }

    /**
     * An Int status event. 0 shows "Booking cancelled" with an OK that returns to MainActivity;
     * null and other values are ignored.
     */
    @Subscribe
    fun onCheckStatus(is_driving: Int?) {
        if (!showedTripEnded) {
            if (is_driving == 0) {
                sessionController().bookingId = 0
                infoDialog(this, "", "Booking cancelled", false, true)
            }
        }
    }

    /**
     * Local variant of the info dialog: when exit is true, OK also clears the session booking id
     * and starts MainActivity as a new task stack.
     */
    fun infoDialog(context: Context, title: String, message: String, hideOk: Boolean, exit: Boolean) {
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.info_dialog_layout, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.show()
        val titleTv = dialogView.findViewById<TextView>(R.id.title_tv)
        // An empty title keeps whatever the layout's title view shows by default.
        if (title.isNotEmpty()) {
            titleTv.text = title
        }
        dialogView.findViewById<TextView>(R.id.info_tv).text = message
        val okBtn = dialogView.findViewById<Button>(R.id.ok_btn)
        if (hideOk) {
            okBtn.visibility = View.GONE
        }
        okBtn.setOnClickListener {
            dialog.dismiss()
            if (exit) {
                sessionController().bookingId = 0
                TaskStackBuilder.create(this)
                        .addNextIntent(Intent(this, MainActivity::class.java))
                        .startActivities()
            }
        }
    }

    /**
     * Sends the stored driver location row: location array, bearing, polyline and arrival time,
     * with the driver id looked up from the saved userId.
     */
    private fun updateLocation() {
        val driverItem = AppDatabase.getDatabase(this).driverDao().getUserById(MyPreference(this).getLongPrefrence("userId", 0L))

        val locationItem = AppDatabase.getDatabase(this).locationDao().location

        var locationJson = JSONArray()

        // A null or empty locationArray is sent as an empty JSON array rather than parsed.
        if (locationItem.locationArray != null && locationItem.locationArray!!.isNotEmpty()) {
            locationJson = JSONArray(locationItem.locationArray!!)
        }

        networkController.updateDriverLocation(this, driverItem.id!!, locationJson, locationItem.bearing, locationItem.polylineString, locationItem.arrivalTime, Utils.getAuthToken(this))
    }

    /**
     * The first fix creates the car marker; later fixes rotate and slide it. The camera follows,
     * and each fix also sends the location.
     */
    private fun redrawCar(location: Location) {
        val driverLatLng = LatLng(location.latitude, location.longitude)
        if (positionMarker == null) {
            // An empty icon uses the built-in drawable; otherwise the image is loaded, scaled to
            // 20 × 40 dp and centred on the point.
            if (vehicleIcon.isEmpty()) {
                positionMarker = googleMap.addMarker(MarkerOptions().flat(true).rotation(location.bearing).position(driverLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.gents)))
            } else {
                Glide.with(this)
                        .load(vehicleIcon)
                        .asBitmap()
                        .fitCenter()
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                                val markerOptions = MarkerOptions().position(driverLatLng).flat(true)
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(resource, convertDpToPixel(20f), convertDpToPixel(40f), false)))
                                        .rotation(location.bearing)
                                positionMarker = googleMap.addMarker(markerOptions)
                            }
                        })
            }
        }

        // Also skipped while the Glide image is still loading, so the first fix may only move the
        // camera.
        if (positionMarker != null) {
            val start = location.bearing
            val end = positionMarker!!.rotation
            MarkerAnimation.rotateMarker(positionMarker!!, start, end)
            MarkerAnimation.animateMarkerToGB(positionMarker!!, location)
        }
        adjustToLocation(driverLatLng)
        updateLocation()
    }

    /**
     * Lists the session's reasons. A tap selects one and clears the others, and reasons with
     * show_input take their text from the input field; Done goes on to chargeRiderDialog only if
     * text is present.
     */
    fun showReasonDialog() {
        val reasons = sessionController().reasonsList
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_cancel_reason, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.show()
        dialogView.findViewById<TextView>(R.id.cancel_tv).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.done_tv).setOnClickListener {
            dialog.dismiss()
            // The list is closed before this check, so an empty choice sends the driver back to
            // the cancel button to start over.
            if (selectedReasonText.isEmpty()) {
                Utils.infoDialog(this@EnRouteActivity, "", getString(R.string.please_choose_cancellation_reason), false, false)
            } else {
                chargeRiderDialog()
            }
        }
        val cancelReasonRV = dialogView.findViewById<RecyclerView>(R.id.cancel_reason_rv)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        cancelReasonRV.layoutManager = layoutManager
        val clickListener = object : CancelReasonAdapter.ClickListener {
            override fun onRootClick(position: Int) {
                // Only one reason is selected at a time; the adapter redraws from these flags.
                for (g in reasons.indices) {
                    reasons[g].setSelected(false)
                }
                reasons[position].setSelected(true)
                selectedReasonModel = reasons[position]
                selectedReasonText = selectedReasonModel.title!!.toString()

                // Reasons flagged with show_input take their text from the input field
                if (selectedReasonModel.show_input != null && selectedReasonModel.show_input == 1) {
                    selectedReasonText = ""
                    dialogView.findViewById<EditText>(R.id.reason_et).visibility = View.VISIBLE
                } else {
                    dialogView.findViewById<EditText>(R.id.reason_et).visibility = View.GONE
                }
                cancelReasonAdapter.notifyDataSetChanged()
            }
        }
        cancelReasonAdapter = CancelReasonAdapter(this, reasons, clickListener)
        cancelReasonRV.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        cancelReasonRV.adapter = cancelReasonAdapter

        dialogView.findViewById<EditText>(R.id.reason_et).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val cancelReason = dialogView.findViewById<EditText>(R.id.reason_et).text.toString()
                // Trims spaces and control characters at both ends, so "  late  " becomes "late";
                // only spaces gives empty, which blocks Done.
                selectedReasonText = cancelReason.trim { it <= ' ' }
            }
        })
    }
}
