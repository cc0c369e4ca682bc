/*
 * Runs as a started service that gathers the driver's positions and uploads them on a timer. Fixes
 * from the network and GPS providers reach onLocationChanged. It appends each one to the in-memory
 * locationArray and to the JSON array string in the LocationObject that
 * locationDao().getLocation() returns. During a started trip, it also saves accurate fixes as
 * DriverLocationModel rows. Every ten seconds a TimerTask reads that LocationObject and the
 * logged-in driver and passes the points, bearing, polyline and arrival time to
 * NetworkController.updateDriverLocation. onStartCommand must run first, since it sets context and
 * clears the stored points.
 */
package com.pelvedor.swiftrydedriver.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelvedor.swiftrydedriver.controllers.NetworkController;
import com.pelvedor.swiftrydedriver.db.AppDatabase;
import com.pelvedor.swiftrydedriver.models.DriverLocationModel;
import com.pelvedor.swiftrydedriver.models.DriverModel;
import com.pelvedor.swiftrydedriver.models.LocationObject;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;
import com.pelvedor.swiftrydedriver.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDriverLocation extends Service implements LocationListener {

    /**
     * Assigned only in getInstance, which creates an instance with new on its first call and
     * returns that same one afterwards.
     */
    private static UpdateDriverLocation driverLocation;
    private Context context;
    private LocationManager locationManager;
    private Timer networkTimer;
    private TimerTask networkTimerTask;
    //Network call
    private NetworkController networkController;
    private JSONArray locationArray;
    /**
     * The upload reads polyline and arrival time from the stored LocationObject, not from these
     * fields.
     */
    private String polyLineString = "";
    private String arrivalTime = "";

    public static UpdateDriverLocation getInstance() {
        if (driverLocation == null) driverLocation = new UpdateDriverLocation();
        return driverLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Set before loadLocation and the timer task, which both read it.
        context = this;
        locationArray = new JSONArray();
        networkController = NetworkController.getInstance();
        LocationObject locationObject = AppDatabase.getDatabase(context).locationDao().getLocation();
        // Empties the stored point array so the first upload after a start carries no points from
        // an earlier run.
        locationObject.locationArray = "";
        AppDatabase.getDatabase(context).locationDao().insert(locationObject);
        loadLocation();
        startNetworkCall();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and clears the stored points once more.
        return START_STICKY;
    }

    private void loadLocation() {
        try {
            //Check Permission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //Check Network Provider
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 5, 10, this);

            //Check GPS Provider
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 5, 10, this);
        } catch (Exception exception) {
            // Failures are only logged, leaving the service running without location updates.
            Log.e("Service", exception.toString());
        }
    }

    private void startNetworkCall() {
        // A start while running replaces the timer of the one before.
        if (networkTimer != null) networkTimer.cancel();
        networkTimer = new Timer();
        // sendLatLong must run before scheduling because it creates the networkTimerTask used
        // next; the first run comes after 5000 ms, then every 10000 ms.
        sendLatLong();
        networkTimer.scheduleAtFixedRate(networkTimerTask, 1000 * 5, 10000);
    }


    private void sendLatLong() {
        networkTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The driver is looked up by the "userId" preference, defaulting to 0; with no
                // matching row, the stored points are cleared instead of uploaded.
                DriverModel userModel = AppDatabase.getDatabase(context).driverDao().getUserById(new MyPreference(context).getLongPrefrence("userId", 0));
                if (userModel != null) {
                    LocationObject locationObject = AppDatabase.getDatabase(context).locationDao().getLocation();
                    try {
                        JSONArray tempArray = new JSONArray();
                        // An empty stored string means no points yet, so an empty JSONArray is
                        // sent.
                        if (!locationObject.locationArray.isEmpty())
                            tempArray = new JSONArray(locationObject.locationArray);
                        networkController.updateDriverLocation(context, userModel.getId(), tempArray, locationObject.getBearing(), locationObject.polylineString, locationObject.arrivalTime, Utils.getAuthToken(context));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else setLocationList();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null context means onStartCommand never ran, so no listener was registered.
        if (networkTimer != null) networkTimer.cancel();
        if (context != null)
            if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes with reported accuracy below 20 m, while booking_id is non-empty and
        // trip_started is true, become trip rows. A 35 m fix during a trip is therefore not saved
        // as a trip point but is still appended for upload below.
        if (location.hasAccuracy()) {
            if (location.getAccuracy() < 20.0) {
                MyPreference myPreference = new MyPreference(context);
                if (!myPreference.getStringPrefrence("booking_id", "").isEmpty()) {
                    if (myPreference.getBooleanFlagPrefrence("trip_started", false)) {
                        DriverLocationModel driverLocationModel = new DriverLocationModel();
                        driverLocationModel.setLatitude(location.getLatitude());
                        driverLocationModel.setLongitude(location.getLongitude());
                        AppDatabase.getDatabase(context).driverLocationDao().insert(driverLocationModel);
                    }
                }
            }
        }

        updateGPSCoordinates(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getPolyLineString() {
        return polyLineString;
    }

    public void setPolyLineString(String polyLineString) {
        this.polyLineString = polyLineString;
    }

    /**
     * Resets both the stored array string and the in-memory array; the timer thread calls it when
     * no driver is found.
     */
    public void setLocationList() {
        LocationObject locationObject = AppDatabase.getDatabase(context).locationDao().getLocation();
        locationObject.locationArray = "";
        AppDatabase.getDatabase(context).locationDao().insert(locationObject);
        this.locationArray = new JSONArray();
    }


    /**
     * Writes a new LocationObject holding this fix's bearing and the stored array plus this point.
     * For example, a stored one-point array becomes a two-point array.
     */
    public void updateGPSCoordinates(Location location) {
        if (location != null) {
            try {
                JSONObject tempObject = new JSONObject();
                tempObject.put("latitude", location.getLatitude());
                tempObject.put("longitude", location.getLongitude());
                locationArray.put(tempObject);
                LocationObject locationObject = new LocationObject();
                locationObject.bearing = String.valueOf(location.getBearing());
                // An empty stored string starts a new one-element array, since org.json cannot
                // parse an empty string as a JSONArray.
                if (AppDatabase.getDatabase(context).locationDao().getLocation().locationArray.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(tempObject);
                    locationObject.locationArray = jsonArray.toString();
                    AppDatabase.getDatabase(context).locationDao().insert(locationObject);
                } else {
                    JSONArray jsonArray = new JSONArray(AppDatabase.getDatabase(context).locationDao().getLocation().locationArray);
                    jsonArray.put(tempObject);
                    locationObject.locationArray = jsonArray.toString();
                    AppDatabase.getDatabase(context).locationDao().insert(locationObject);
                }
            } catch (Exception e) {
                // On failure, such as malformed stored JSON, the point stays in locationArray but
                // is not saved to the database.
                Log.e("updateGPSCoordinates", e.getMessage());
            }
        }
    }
}
