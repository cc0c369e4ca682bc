package com.pelvedor.swiftrydedriver.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route from the Directions service: the points of its overview polyline and its length.
 */
public class Route {

    private final List<LatLng> points;
    private final int distanceValue;

    /**
     * distanceValue is the sum of the legs in metres. The points list is stored as passed, by
     * reference.
     */
    public Route(List<LatLng> points, int distanceValue) {
        this.points = points;
        this.distanceValue = distanceValue;
    }

    /**
     * The route's path, decoded from the overview polyline, for drawing on the map.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Total length of all legs, in metres.
     */
    public int getDistanceValue() {
        return distanceValue;
    }
}
