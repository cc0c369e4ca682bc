/*
 * Mirrors only the parts of two Places web service replies that the app reads. Gson fills the
 * private fields by key name, so each field name must match its JSON key exactly. Each prediction
 * carries the description text and the place_id that a details request takes, and the details
 * reply is followed down result, geometry and location to one latitude/longitude pair.
 */
package com.pelvedor.swiftrydedriver.models;

import java.util.List;

/**
 * Gson shapes of the Google Places web service replies read by PlacesHelper.
 */
public class PlacesAutoCompleteResponse {

    /**
     * Reply of place/autocomplete/json.
     */
    public static class PlacesAutoCompleteResults {
        /**
         * Stays null when the reply has no predictions key.
         */
        private List<Prediction> predictions;

        public List<Prediction> getPredictions() {
            return predictions;
        }
    }

    public static class Prediction {
        private String description;
        private String place_id;

        public String getDescription() {
            return description;
        }

        public String getPlace_id() {
            return place_id;
        }
    }

    /**
     * Reply of place/details/json asked for the geometry field only.
     */
    public static class PlaceDetailsResults {
        private Result result;

        public Result getResult() {
            return result;
        }
    }

    public static class Result {
        private Geometry geometry;

        public Geometry getGeometry() {
            return geometry;
        }
    }

    public static class Geometry {
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        /**
         * In degrees; these stay 0.0 if the keys are absent, since they are primitives.
         */
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
