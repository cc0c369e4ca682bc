/*
 * Shows a driver an incoming ride request and waits for them to accept it, decline it or let it
 * time out. init parses the request from the intent, starts a millisecond countdown bar and starts
 * the alerts: vibration, ringtone and a blinking flash_view. When the map is ready, it marks every
 * waypoint and draws driving routes from the driver's location. Accepting sends a network request
 * whose reply arrives as an EventBus event. Declining, a timeout or an error all pass through
 * stopRunningValues and checkExit, which cancel the routing and the timer, then restart
 * MainActivity and finish.
 */
package com.pelvedor.swiftrydedriver.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.app.ActivityCompat
import android.support.v4.app.TaskStackBuilder
import android.util.Log
import android.view.View
import android.widget.Toast

import com.pelvedor.swiftrydedriver.AppController
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.models.ErrorModel
import com.pelvedor.swiftrydedriver.models.NotificationRequestModel
import com.pelvedor.swiftrydedriver.preferences.MyPreference
import com.pelvedor.swiftrydedriver.route.AbstractRouting
import com.pelvedor.swiftrydedriver.route.Route
import com.pelvedor.swiftrydedriver.route.RouteException
import com.pelvedor.swiftrydedriver.route.Routing
import com.pelvedor.swiftrydedriver.route.RoutingListener
import com.pelvedor.swiftrydedriver.utils.Utils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_request_notify.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the map, the timer, the routing request and the media player as shared state, so the later
 * cleanup methods can stop what init and onMapReady started.
 */
class RequestNotifyActivity : BaseActivity(), OnMapReadyCallback, LocationListener {

    /**
     * Assigned only in onMapReady, so loadLocation, addMarkers, adjustToLocation,
     * onLocationChanged and the routing callback must not run before the map is ready.
     */
    private lateinit var mGoogleMap: GoogleMap

    /**
     * @locationPemission used in checking request code at time permission granted by user
     * @fusedLocationClient: it is used loading current location of user
     * @locationManager:instance is used of Location Manager to get current latitude and longitude from any source
     * @polylineDrive:variable to draw driving route for map
     * @positionMarker: marker to show driver current position
     */
    private val locationPemission = 200
    private lateinit var locationManager: LocationManager
    private var polylineDrive: Polyline? = null
    private var positionMarker: Marker? = null

    /**
     * Built and started in init; checkExit, acceptBookingRequest and both accept buttons cancel
     * it, so its onFinish can only fire while the request is still undecided.
     */
    private lateinit var mCountDownTimer: CountDownTimer

    /**
     * @notifyModel: object for storing notification values
     * @wayPointsArray:storing pick and drop location to for drawing map
     * @startLatLng&endLatLng: to store location of user
     */
    private var notifyModel: NotificationRequestModel = NotificationRequestModel()
    /**
     * Each element is an object with "latitude" and "longitude" keys; index 0 and the last index
     * are read as the two ends of the trip.
     */
    private var wayPointsArray = JSONArray()
    /**
     * Holds only the most recent request built by drawDrivingRoute, so each cancel reaches that
     * one request and no earlier ones.
     */
    var routing: Routing? = null
    /**
     * Written by loadLocation, onLocationChanged and the lastLocation callback in addMarkers, so
     * it holds whichever driver position arrived last.
     */
    private var startLatLng: LatLng = LatLng(0.0, 0.0)
    private var endLatLng: LatLng = LatLng(0.0, 0.0)

    /**
     * @mediaPlayer: to play ringtone
     * @vibrate: start vibration
     */
    private lateinit var mediaPlayer: MediaPlayer

    private var vibrate: Vibrator? = null
    /**
     * Starts as the timeout in milliseconds and sets the timer's length and the bar's size; it is
     * read only while init builds them.
     */
    var total: Long = 0

    private var fusedLocationClient: FusedLocationProviderClient? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_notify)
        init()
    }

    /**
     * Reads the alert preferences, the request and the UI, then starts the countdown, the map and
     * the alerts, in that order.
     */
    private fun init() {

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val myPreference = MyPreference(this)
        // All three preferences default to true, so an unset preference enables that alert.
        val isDeaf =
            myPreference.getBooleanFlagPrefrence(getString(R.string.is_deaf_pref), true)
        val isUseFlash =
            myPreference.getBooleanFlagPrefrence(getString(R.string.use_flash_pref), true)
        val isVibrate =
            myPreference.getBooleanFlagPrefrence(getString(R.string.is_vibrate_pref), true)

        val response = intent.getStringExtra("notifyValue")
        val gson = Gson()
        notifyModel = gson.fromJson(response, NotificationRequestModel::class.java)
        // The timeout arrives in seconds; for example, 30 becomes 30000 ms for the timer and the
        // progress bar.
        val timeOut = notifyModel.timeout.toLong() * 1000

        // The waypoints field holds a JSON array as text; text that is not a valid array makes the
        // JSONArray constructor throw JSONException.
        wayPointsArray = JSONArray(notifyModel.waypoints)

        vehicle_type_tv.text = sessionController().driverModel.vehicle_type

        time_tv.text = notifyModel.max_time
        min_dist_tv.text = notifyModel.min_distance
        max_dist_tv.text = notifyModel.max_distance

        total = timeOut

        timeout_pb.progress = total.toInt()
        timeout_pb.max = total.toInt()

        // Ticks about every 1 ms, so the bar falls smoothly from the full timeout to zero; for
        // example, with 30000 ms, after 10 s the bar reads about 20000 of 30000.
        mCountDownTimer = object : CountDownTimer(total, 1) {
            // When the request times out, the alerts stop and the driver goes back to
            // MainActivity, as a decline does.
            override fun onFinish() {
                timeout_pb.progress = 0
                stopRunningValues()
                checkExit()
            }

            override fun onTick(millisUntilFinished: Long) {
                total += 1
                timeout_pb.progress = millisUntilFinished.toInt()
            }
        }

        mCountDownTimer.start()

        confirm_ride.setOnClickListener {
            if (!Utils.isInternetConnected(this))
                Utils.infoDialog(
                    this,
                    "",
                    getString(R.string.internet_connection_error),
                    false,
                    false
                )
            else {
                // The countdown stops first, so a late timeout cannot send the driver back to
                // MainActivity while the accept is pending.
                mCountDownTimer.cancel()
                loading_bar.visibility = View.VISIBLE

                // The reply is not handled here; it arrives later through the EventBus subscribers
                // acceptBookingRequest or onError, which hide loading_bar.
                networkController.acceptBookingRequest(
                    sessionController().driverModel.id!!,
                    notifyModel.booking_no, Utils.getAuthToken(this)
                )

                // The alerts stop at once, but the activity stays open until a reply event
                // arrives.
                stopRunningValues()
            }
        }

        tap_try_btn.setOnClickListener {
            if (!Utils.isInternetConnected(this))
                Utils.infoDialog(
                    this,
                    "",
                    getString(R.string.internet_connection_error),
                    false,
                    false
                )
            else {
                // As on confirm_ride, the timer stops first, so a late timeout cannot send the
                // driver back to MainActivity while the accept is pending.
                mCountDownTimer.cancel()
                loading_bar.visibility = View.VISIBLE

                networkController.acceptBookingRequest(
                    sessionController().driverModel.id!!,
                    notifyModel.booking_no, Utils.getAuthToken(this)
                )

                stopRunningValues()
            }
        }

        // Declining sends nothing to the server; it only stops the alerts and leaves through
        // checkExit.
        no_btn.setOnClickListener {
            stopRunningValues()
            checkExit()
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val mapFragment = fragmentManager
            .findFragmentById(R.id.map) as MapFragment
        // onMapReady runs later, so the map-dependent steps wait until then while the alerts below
        // start right away.
        mapFragment.getMapAsync(this)

        // Vibration runs if either the deaf or the vibrate preference is set.
        if (isDeaf || isVibrate)
            startVibrate()

        // The flash cycle starts only if the preference is on and the device reports a camera
        // flash; the cycle blinks flash_view, not the camera.
        if (isUseFlash) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                turnOnLight(true)
        }

        // The ringtone is not gated by any preference; playRingtone picks the sound from the
        // ringer mode.
        playRingtone()
    }

    /**
     * Shared by every exit path so the sound, the vibration and the blinking all end together; it
     * can run more than once, as confirm followed by acceptBookingRequest does.
     */
    private fun stopRunningValues() {
        stopRingtone()
        stopVibrate()
        // Passing false only hides the view and schedules nothing new; the callbacks already
        // posted by the repeating cycle are removed.
        flashHandler.removeCallbacksAndMessages(null)
        turnOffLight(false)
    }

    /** Runs the flash's on/off cycle, so that stopRunningValues can end it. */
    private val flashHandler = Handler()


    /**
     * turnOnLight and turnOffLight post each other one second apart when repeat is true, giving 1
     * s visible then 1 s gone, repeating until the handler is cleared.
     */
    private fun turnOnLight(repeat: Boolean) {
        flash_view.visibility = View.VISIBLE

        if (repeat) {
            flashHandler.postDelayed({
                turnOffLight(repeat)
            }, 1000)
        }
    }

    private fun turnOffLight(repeat: Boolean) {
        flash_view.visibility = View.GONE

        if (repeat) {
            flashHandler.postDelayed({
                turnOnLight(repeat)
            }, 1000)
        }
    }


    /**
     * mGoogleMap must be assigned before the calls below, since each of them uses it.
     */
    override fun onMapReady(map: GoogleMap) {

        mGoogleMap = map

        setLocationButton()

        loadLocation()

        addMarkers()

    }

    @SuppressLint("MissingPermission")
    private fun addMarkers() {

        startLatLng = LatLng(
            wayPointsArray.getJSONObject(0).getDouble("latitude"),
            wayPointsArray.getJSONObject(0).getDouble("longitude")
        )

        endLatLng = LatLng(
            wayPointsArray.getJSONObject(wayPointsArray.length() - 1).getDouble("latitude"),
            wayPointsArray.getJSONObject(wayPointsArray.length() - 1).getDouble("longitude")
        )

        // For example, with waypoints A, B and C: three markers are added, and routes are
        // requested from the driver to A and to B, not to C.
        for (i in 0 until wayPointsArray.length()) {

            val position = LatLng(
                wayPointsArray.getJSONObject(i).getDouble("latitude"),
                wayPointsArray.getJSONObject(i).getDouble("longitude")
            )

            mGoogleMap.addMarker(
                MarkerOptions().position(position)
                    .flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.live_map_locator))
            )

            if (i + 1 < wayPointsArray.length()) {

                val currentPoint = LatLng(
                    wayPointsArray.getJSONObject(i).getDouble("latitude"),
                    wayPointsArray.getJSONObject(i).getDouble("longitude")
                )

                val nextPoint = LatLng(
                    wayPointsArray.getJSONObject(i + 1).getDouble("latitude"),
                    wayPointsArray.getJSONObject(i + 1).getDouble("longitude")
                )

                try {

                    // lastLocation completes later; listeners tied to an activity are removed when
                    // it stops, and a null location draws nothing.
                    fusedLocationClient!!.lastLocation.addOnSuccessListener(
                        this,
                        object : OnSuccessListener<Location> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {

                                    this@RequestNotifyActivity.startLatLng = LatLng(
                                        location.latitude,
                                        location.longitude
                                    )

                                    // The route starts at the driver's position, not at the
                                    // previous waypoint; each callback replaces startLatLng with
                                    // that fix first.
                                    drawDrivingRoute(startLatLng, currentPoint)

                                }

                            }
                        })


                } catch (e: Exception) {
                    Log.e("HomeLoadLocation", e.toString())
                }
            }
        }

    }

    @SuppressLint("MissingPermission")
    private fun loadLocation() {


        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                locationPemission
            )
        } else {
            // Shows the built-in my-location dot in addition to the positionMarker drawn by
            // onLocationChanged.
            mGoogleMap.isMyLocationEnabled = true
            val uiSettings = mGoogleMap.uiSettings
            uiSettings.isCompassEnabled = true
            var bestLocation: Location? = null
            val providers = locationManager.getProviders(true)
            for (provider in providers) {
                val l = locationManager.getLastKnownLocation(provider)
                if (l == null) {
                    continue
                }
                // A smaller accuracy value is a tighter radius in metres; for example, a GPS fix
                // at 12 m beats a network fix at 40 m.
                if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                    bestLocation = l
                }
            }
            if (bestLocation != null) {
                startLatLng = LatLng(bestLocation.latitude, bestLocation.longitude)
                adjustToLocation(startLatLng, false)
            }
            // Updates at most every 5 ms and every 1 m, from GPS when the device has that
            // provider, whether enabled or not, and from the network otherwise.
            if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5,
                    1f, this
                )
            } else if (locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5,
                    1f, this
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == locationPemission) {
            for (i in permissions.indices) {
                // Each denied permission shows a dialog and is asked for again while the system
                // still asks for it (after "don't ask again" it is denied at once). The first
                // granted one calls loadLocation, once.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Utils.infoDialog(
                        this,
                        "",
                        getString(R.string.location_required),
                        false,
                        false
                    )
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(permissions[i]),
                            locationPemission
                        )
                } else {
                    loadLocation()
                    return
                }
            }
        }
    }


    /**
     * Centres the camera on the point at zoom 15; markerFound does not change the result.
     */
    private fun adjustToLocation(location: LatLng, markerFound: Boolean) {
        val cameraPosition = CameraPosition.Builder()
            .target(location).zoom(15f)
            .build()
        mGoogleMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                cameraPosition
            )
        )
    }


    /**
     * Replaces the driver marker on each fix; the anchor at 0.5, 0.5 makes it rotate about its
     * centre to the heading given by the bearing.
     */
    override fun onLocationChanged(location: Location) {

        val position = LatLng(location.latitude, location.longitude)

        if (positionMarker != null)
            positionMarker!!.remove()

        positionMarker = mGoogleMap.addMarker(
            MarkerOptions().flat(true).anchor(0.5f, 0.5f)
                .rotation(location.bearing).position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gents))
        )

        startLatLng = LatLng(location.latitude, location.longitude)
    }

    /**
     * Removes the line held in polylineDrive before asking for a new driving route between the two
     * points; when that route succeeds, its line becomes the new polylineDrive.
     */
    private fun drawDrivingRoute(start: LatLng, end: LatLng) {

        if (polylineDrive != null)
            polylineDrive!!.remove()

        routing = Routing.Builder()
            .travelMode(AbstractRouting.TravelMode.DRIVING)
            .withListener(object : RoutingListener {
                override fun onRoutingStart() {

                }

                override fun onRoutingFailure(e: RouteException) {

                }

                override fun onRoutingSuccess(serviceRoute: List<Route>, shortestRouteIndex: Int) {
                    // Only the route at shortestRouteIndex is drawn.
                    val route = serviceRoute[shortestRouteIndex]
                    val options = PolylineOptions()
                    options.width(8f)
                    options.addAll(route.points)
                    polylineDrive = mGoogleMap.addPolyline(options)

                    // Adds a marker at the route's end on each success, on top of the one
                    // addMarkers placed at the same waypoint.
                    val markerOption = MarkerOptions()
                    markerOption.position(end).flat(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.live_map_locator))

                    mGoogleMap.addMarker(markerOption)
                }

                override fun onRoutingCancelled() {

                }
            })
            .alternativeRoutes(false)
            .waypoints(start, end)
            .key(resources.getString(R.string.directionKey))
            .build()

        routing!!.execute()

    }

    override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {
    }

    /**
     * Enabling a provider reruns loadLocation, which checks the permission again and requests
     * updates from the preferred provider.
     */
    override fun onProviderEnabled(provider: String?) {
        loadLocation()
    }

    override fun onProviderDisabled(p0: String?) {
    }


    private fun startVibrate() {
        vibrate = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)


        // Waits 0 ms, vibrates 100 ms, then pauses 1000 ms; repeat index 1 loops from the 100 ms
        // entry, so it buzzes every 1.1 s until cancel.
        val pattern = longArrayOf(0, 100, 1000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26
            vibrate!!.vibrate(VibrationEffect.createWaveform(pattern, 1))
        } else {
            vibrate!!.vibrate(pattern, 1)
        }
    }

    private fun stopVibrate() {
        if (vibrate != null)
            vibrate!!.cancel()
    }

    private fun playRingtone() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Normal mode plays the default ringtone on the ring stream; silent and vibrate modes use
        // playCustom on the music stream; any other mode plays nothing.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                playDefault(audioManager)

            }
            AudioManager.RINGER_MODE_SILENT -> playCustom()
            AudioManager.RINGER_MODE_VIBRATE -> playCustom()
        }
    }

    /**
     * The player built from R.raw.titania is replaced straight away, and released, by one for the
     * default ringtone URI. titania is left in use if create throws or returns null.
     */
    private fun playCustom() {
        mediaPlayer = MediaPlayer.create(this, R.raw.titania)
        try {
            val alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            MediaPlayer.create(this, alert)?.let {
                mediaPlayer.release()
                mediaPlayer = it
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        mediaPlayer!!.isLooping = true


        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Sets the music stream to index 20 with flags 0, so no volume panel is shown, before the
        // player starts.
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            20, 0
        )
        mediaPlayer!!.setVolume(100f, 100f)


        // MediaPlayer.create returns a player that is already prepared, so it starts at once.
        mediaPlayer!!.start()
    }

    /**
     * Plays the default ringtone on the ring stream at the volume saved under the preference
     * "volume", which defaults to 0.
     */
    private fun playDefault(audioManager: AudioManager) {
        mediaPlayer = MediaPlayer()
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            mediaPlayer!!.setDataSource(this, notification)
        } catch (e: Exception) {
            // If the ringtone URI cannot be set, this falls back to the bundled titania sound,
            // prepared below.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(this, Uri.parse("android.resource://$packageName/${R.raw.titania}"))
        }

        val volume = MyPreference(this).getIntegerPrefrence(
            "volume", 0
        )

        // If the ring volume is already 0, the player is neither prepared nor started, so nothing
        // sounds in normal mode.
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_RING,
                volume, AudioManager.FLAG_SHOW_UI
            )
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_RING)
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
        }
    }

    /**
     * Stops only a player that is playing; looping is turned off first, and release is left to
     * onDestroy.
     */
    private fun stopRingtone() {

        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.isLooping = false
                mediaPlayer!!.stop()
            }
        }
    }

    /**
     * Registering in onResume and unregistering here means the subscribers below get events only
     * while this screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The location updates and the player end with the screen.
        locationManager.removeUpdates(this)
        mediaPlayer.release()
    }

    override fun onResume() {
        super.onResume()

        // Records this screen as the app's current activity each time it comes to the front.
        AppController.getInstance().currentActivity = this

        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onError(model: ErrorModel) {
        loading_bar.visibility = View.GONE
        if (model.code != 4) {
            Toast.makeText(this, model.message, Toast.LENGTH_SHORT).show()
            checkExit()
        }
    }

    @Subscribe
    fun acceptBookingRequest(response: String) {
        loading_bar.visibility = View.GONE

        if (routing != null)
            routing!!.cancel(true)

        // The countdown stops here, so its end can't send the driver from the ride to MainActivity.
        mCountDownTimer.cancel()
        val intent = Intent(this, EnRouteActivity::class.java)
        intent.putExtra("response", response)
        startActivity(intent)
        stopRunningValues()
    }

    @Subscribe
    fun cancelTrip(jsonObject: JSONObject) {
        loading_bar.visibility = View.GONE
        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancels the held routing and the countdown, then restarts MainActivity as the root of a
     * fresh task stack and finishes this screen.
     */
    private fun checkExit() {

        if (routing != null)
            routing!!.cancel(true)

        routing = null

        mCountDownTimer.cancel()

        TaskStackBuilder.create(this)
            .addNextIntent(Intent(this, MainActivity::class.java))
            .startActivities()

        finish()
    }

    /**
     * Left empty so the back key does nothing; the screen ends only by accepting, declining, a
     * timeout or an error.
     */
    override fun onBackPressed() {

    }

}
