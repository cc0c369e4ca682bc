/*
 * Turns the builder's settings into one Directions URL when the task runs: the first and last
 * waypoints become origin and destination, the middle ones are joined as stops, then mode,
 * alternatives and key are appended. The builder defaults to driving mode with no alternatives.
 * Listener and waypoints have no default, and the task uses both: onPreExecute calls the listener,
 * and constructURL reads the waypoint list.
 */
package com.pelvedor.swiftrydedriver.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

/**
 * A Google Directions request between waypoints: the first is the origin, the last the
 * destination, any in between are stops. Built with {@link Builder}, run with execute(), stopped
 * with cancel(true).
 */
public class Routing extends AbstractRouting {

    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json?";

    private final TravelMode travelMode;
    private final boolean alternativeRoutes;
    private final List<LatLng> waypoints;
    private final String key;

    private Routing(Builder builder) {
        super(builder.listener);
        this.travelMode = builder.travelMode;
        this.alternativeRoutes = builder.alternativeRoutes;
        this.waypoints = builder.waypoints;
        this.key = builder.key;
    }

    @Override
    protected String constructURL() {
        // With a single waypoint, origin and destination are the same point.
        LatLng origin = waypoints.get(0);
        LatLng destination = waypoints.get(waypoints.size() - 1);

        StringBuilder url = new StringBuilder(DIRECTIONS_URL);
        url.append("origin=").append(origin.latitude).append(',').append(origin.longitude);
        url.append("&destination=").append(destination.latitude).append(',').append(destination.longitude);
        // Stops are sent only when there are three or more points; A, B, C, D gives
        // waypoints=B%7CC, where %7C is the URL-encoded pipe that separates the stops.
        if (waypoints.size() > 2) {
            url.append("&waypoints=");
            for (int i = 1; i < waypoints.size() - 1; i++) {
                if (i > 1) {
                    url.append("%7C");
                }
                url.append(waypoints.get(i).latitude).append(',').append(waypoints.get(i).longitude);
            }
        }
        url.append("&mode=").append(travelMode.getValue());
        // Appended as the text "true" or "false".
        url.append("&alternatives=").append(alternativeRoutes);
        url.append("&key=").append(key);
        return url.toString();
    }

    public static class Builder {

        private TravelMode travelMode = TravelMode.DRIVING;
        private RoutingListener listener;
        private boolean alternativeRoutes = false;
        private List<LatLng> waypoints;
        private String key;

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder alternativeRoutes(boolean alternativeRoutes) {
            this.alternativeRoutes = alternativeRoutes;
            return this;
        }

        public Builder waypoints(LatLng... points) {
            // Arrays.asList keeps the caller's array as its backing store, so changing that array
            // later changes the route.
            this.waypoints = Arrays.asList(points);
            return this;
        }

        /**
         * The Google API key sent with the request.
         */
        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
