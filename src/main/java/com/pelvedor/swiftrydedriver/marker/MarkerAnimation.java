package com.pelvedor.swiftrydedriver.marker;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Smoothly turns and moves the driver's map marker between location fixes, one frame about every
 * 16 ms on the main thread (adapted from Google's marker animation sample).
 */
public class MarkerAnimation {

    private static final long ROTATE_DURATION_MS = 1000;
    private static final float MOVE_DURATION_MS = 1000f;
    private static final long FRAME_MS = 16;

    /**
     * Turns the marker from the rotation fromRotation to the rotation toRotation (degrees), the
     * short way round.
     */
    public static void rotateMarker(final Marker marker, final float fromRotation, final float toRotation) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        // The signed angle between the two, in -180..180, so the marker never spins the long way.
        final float delta = ((toRotation - fromRotation) % 360 + 540) % 360 - 180;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Capped at 1 so the last frame lands exactly on toRotation and the loop stops.
                float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / ROTATE_DURATION_MS));
                // +360 keeps the result non-negative, e.g. 5 + (-20) gives (345 + 360) % 360 =
                // 345.
                float rotation = (fromRotation + t * delta + 360) % 360;
                marker.setRotation(rotation);
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    /**
     * Moves the marker in a straight line from where it is now to the location's position.
     */
    public static void animateMarkerToGB(final Marker marker, final Location location) {
        // Starts from where the marker is now, not from the previous fix.
        final LatLng startPosition = marker.getPosition();
        final LatLng finalPosition = new LatLng(location.getLatitude(), location.getLongitude());
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is left unclamped only to decide whether another frame is needed; v is clamped
                // so the last frame lands on finalPosition.
                float t = elapsed / MOVE_DURATION_MS;
                float v = interpolator.getInterpolation(Math.min(1f, t));
                marker.setPosition(interpolate(v, startPosition, finalPosition));
                if (t < 1f) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    /**
     * Linear interpolation between two positions; the longitude goes the short way across the
     * 180th meridian.
     */
    private static LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lngDelta = b.longitude - a.longitude;
        if (Math.abs(lngDelta) > 180) {
            // Example: 170 to -170 gives -340, corrected to +20, so the marker crosses 180; LatLng
            // wraps values past 180 back into range.
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + a.longitude;
        return new LatLng(lat, lng);
    }
}
