/*
 * Handles Firebase data messages for the driver app. For a booking request, it registers on
 * EventBus, posts a checkBooking request with the driver id and booking number, and wakes the
 * screen. When a CheckStatusModel arrives on the bus with is_valid equal to 1, showBooking
 * rebuilds the request from the stored mapData. It then either starts RequestNotifyActivity
 * directly or posts a notification. For a trip cancellation, it sends a local broadcast with the
 * action TripCancelled carrying the model as JSON. The fields title, notification and mapData are
 * shared between the callbacks, so the last message received decides what a later check answer
 * shows.
 */
package com.pelvedor.swiftrydedriver.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.pelvedor.swiftrydedriver.R;
import com.pelvedor.swiftrydedriver.activities.EnRouteActivity;
import com.pelvedor.swiftrydedriver.activities.RequestNotifyActivity;
import com.pelvedor.swiftrydedriver.controllers.NetworkController;
import com.pelvedor.swiftrydedriver.models.CheckStatusModel;
import com.pelvedor.swiftrydedriver.models.NotificationRequestModel;
import com.pelvedor.swiftrydedriver.preferences.MyPreference;
import com.pelvedor.swiftrydedriver.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationReceiver extends FirebaseMessagingService {

    /**
     * title and notification hold the last message's title and body, and sendNotification reads
     * them for its text, so showBooking sets them again before it calls sendNotification.
     */
    String title = "Title";
    String notification = "Notification";
    /**
     * Keeps the last payload so that showBooking, run later from OnCheckBooking, can rebuild the
     * booking without the original RemoteMessage.
     */
    Map<String, String> mapData = new HashMap<>();

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // This local shadows the field; both refer to the same payload map.
        Map<String, String> mapData = message.getData();
        this.mapData = message.getData();

        // Logs every key and value of the payload at error level.
        for (String key : mapData.keySet()) {
            Log.e("Key: Value", key + ": " + mapData.get(key));
        }

        title = mapData.get("title");
        notification = mapData.get("body");


        // notification_type picks the branch, compared ignoring case, so "bookingrequest" also
        // matches; a type other than the two handled is ignored.
        String type = mapData.get("notification_type");

        if (type.equalsIgnoreCase("BookingRequest")) {
            final Intent intent = new Intent(this, RequestNotifyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            NotificationRequestModel requestModel = new NotificationRequestModel();
            requestModel.setNotification_type(mapData.get("notification_type"));
            requestModel.setBooking_no(mapData.get("booking_no"));
            requestModel.setMin_distance(mapData.get("min_distance"));
            // timeout and request_id go through Integer.parseInt, so an absent or non-numeric
            // value throws NumberFormatException here before the check is sent.
            requestModel.setTimeout(Integer.parseInt(mapData.get("timeout")));
            requestModel.setFire_time(mapData.get("fire_time"));
            requestModel.setBody(mapData.get("body"));
            requestModel.setRequest_id(Integer.parseInt(mapData.get("request_id")));
            requestModel.setTitle(mapData.get("title"));
            requestModel.setWaypoints(mapData.get("waypoints"));
            requestModel.setMax_time(mapData.get("max_time"));
            requestModel.setMax_distance(mapData.get("max_distance"));
            intent.putExtra("notifyValue", new Gson().toJson(requestModel));
            MyPreference myPreference = new MyPreference(this);
            // The driver id is read under the key from R.string.userId, defaulting to 0 when none
            // is stored, and is sent as text with the booking number as the POST parameters.
            long driverId = myPreference.getLongPrefrence(getString(R.string.userId), 0);
            HashMap<String, String> stringMap = new HashMap<>();
            stringMap.put("driver_id", String.valueOf(driverId));
            stringMap.put("booking_no", requestModel.getBooking_no());
            // The booking is shown from OnCheckBooking once the server confirms it is still valid;
            // the service stays on the bus for that answer, even if it is destroyed meanwhile.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // CheckStatusModel.class is passed as the response type, matching the event type that
            // OnCheckBooking subscribes to.
            NetworkController.getInstance().initRequest(this, "checkBooking", Request.Method.POST, stringMap, CheckStatusModel.class, false, null, false, false, true);
            // Runs right after the check is sent, without waiting for its answer.
            wakeScreen();
        } else if (type.equalsIgnoreCase("TripCancelled")) {
            // The cancellation model carries only the type, booking number, body, request id and
            // title; receivers match on the action and read it from the "Model" extra.
            final Intent intent = new Intent(this, EnRouteActivity.class);
            NotificationRequestModel requestModel = new NotificationRequestModel();
            requestModel.setNotification_type(mapData.get("notification_type"));
            requestModel.setBooking_no(mapData.get("booking_no"));
            requestModel.setBody(mapData.get("body"));
            requestModel.setRequest_id(Integer.parseInt(mapData.get("request_id")));
            requestModel.setTitle(mapData.get("title"));
            intent.putExtra("Model", new Gson().toJson(requestModel));
            intent.setAction("TripCancelled");
            // A local broadcast reaches only receivers registered within this app, and no activity
            // is started by this branch.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }


    }

    private void sendNotification(Intent intent) {

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent of the same
        // code, so only the newest booking's extras stay live.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Random rand = new Random();
        // The id is random in 0 to 9998, so separate bookings usually get separate notifications,
        // but two can share an id and the later replaces the earlier.
        int notificationId = rand.nextInt(9999);
        String channelId = "channel-01";

        // Channels exist only from Android 8.0; creating one again with the same id does not add a
        // second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(notification)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(title);

        manager.notify(notificationId, builder.build());

    }


    /**
     * Reads the stored mapData rather than a fresh message, repeating the booking parsing of
     * onMessageReceived.
     */
    private void showBooking() {
        title = mapData.get("title");
        notification = mapData.get("body");


        String type = mapData.get("notification_type");

        if (type.equalsIgnoreCase("BookingRequest")) {
            Intent intent = new Intent(this, RequestNotifyActivity.class);
            // Unlike the intent in onMessageReceived, this one lacks
            // FLAG_ACTIVITY_REORDER_TO_FRONT.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationRequestModel requestModel = new NotificationRequestModel();
            requestModel.setNotification_type(mapData.get("notification_type"));
            requestModel.setBooking_no(mapData.get("booking_no"));
            requestModel.setMin_distance(mapData.get("min_distance"));
            requestModel.setTimeout(Integer.parseInt(mapData.get("timeout")));
            requestModel.setFire_time(mapData.get("fire_time"));
            requestModel.setBody(mapData.get("body"));
            requestModel.setRequest_id(Integer.parseInt(mapData.get("request_id")));
            requestModel.setTitle(mapData.get("title"));
            requestModel.setWaypoints(mapData.get("waypoints"));
            requestModel.setMax_time(mapData.get("max_time"));
            requestModel.setMax_distance(mapData.get("max_distance"));
            intent.putExtra("notifyValue", new Gson().toJson(requestModel));


            // Opens the request screen at once when Utils.isAppRunning reports true, otherwise
            // leaves it for the driver to open from a notification.
            if (Utils.isAppRunning(this)) {
                startActivity(intent);
            } else {
                this.sendNotification(intent);
            }

        }
    }


    @Subscribe
    public void OnCheckBooking(CheckStatusModel checkStatusModel) {
        // The check is answered: this service takes no later ones.
        EventBus.getDefault().unregister(this);
        // Any is_valid other than 1 drops the booking with nothing shown.
        if (checkStatusModel.is_valid == 1) {
            showBooking();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service joins the bus as it sends a booking check, and leaves once it is answered.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Acts only while the screen is off. ACQUIRE_CAUSES_WAKEUP turns the screen on, and
     * ON_AFTER_RELEASE keeps it lit briefly after release. Both locks are acquired with a 10000 ms
     * timeout, so they lapse after ten seconds without an explicit release.
     */
    private void wakeScreen() {
        PowerManager manager;
        PowerManager.WakeLock wakeLock;
        PowerManager.WakeLock wakeLockCpu;

        manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!manager.isScreenOn()) {
            wakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wakeLock.acquire(10000);

            wakeLockCpu = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wakeLockCpu.acquire(10000);
        }
    }

}
