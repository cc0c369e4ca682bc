package com.pelvedor.swiftrydedriver.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelvedor.swiftrydedriver.AppController;
import com.pelvedor.swiftrydedriver.R;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.models.PlacesAutoCompleteResponse.Location;
import com.pelvedor.swiftrydedriver.models.PlacesAutoCompleteResponse.PlaceDetailsResults;
import com.pelvedor.swiftrydedriver.models.PlacesAutoCompleteResponse.PlacesAutoCompleteResults;
import com.pelvedor.swiftrydedriver.models.PlacesAutoCompleteResponse.Prediction;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends Google Places autocomplete and place-details requests through the shared Volley queue and
 * hands the results to one registered callback.
 */
public class PlacesHelper {


    /**
     * Only one listener is held at a time, and setting a new one replaces the old one, so whoever
     * set it last gets every result, including replies to requests that an earlier screen made.
     */
    PredictionCallback predictionCallback;


    public interface PredictionCallback {
        void onResults(List<Prediction> predictions);

        void onPlaceDetails(Location location, String placeID);
    }

    /**
     * Lazily created singleton. Whatever context is passed on the first call is kept for the life
     * of the process, and the contexts passed on later calls are ignored.
     */
    private static PlacesHelper helper;
    private Context context;
    private SessionController sessionController;

    public static PlacesHelper getInstance(Context mContext) {
        if (helper == null) {
            helper = new PlacesHelper(mContext);
        }
        return helper;
    }

    public PlacesHelper(Context context) {
        this.context = context;
        sessionController = SessionController.getInstance();
    }


    public void setPredictionCallback(PredictionCallback predictionCallback) {
        this.predictionCallback = predictionCallback;
    }

    /**
     * Input of three characters or fewer sends no request and fires no callback. Drivers whose
     * country name is not "Pakistan" (case-insensitive) are limited to "CA".
     */
    public void predictPlaces(final String input) {

        if (input.length() > 2) {

            String countries = "PK";
            if (!sessionController.getDriverModel().getCountry_name().equalsIgnoreCase("Pakistan")) {
                countries = "CA";
            }
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" +
                    "input=" + Uri.encode(input) + "&" +
                    "sensor=true&" +
                    "key=" + context.getString(R.string.geo_api_key) + "&" +
                    "components=country:" + countries ;

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("status")) {
                            // An INVALID_REQUEST status is also passed to onResults, so the
                            // callback has to cope with a prediction list that is empty or null.
                            if (jsonObject.getString("status").equalsIgnoreCase("ok") || jsonObject.getString("status").equalsIgnoreCase("INVALID_REQUEST")) {
                                PlacesAutoCompleteResults results = new Gson().fromJson(jsonObject.toString(), PlacesAutoCompleteResults.class);

                                predictionCallback.onResults(results.getPredictions());

                            }
                        }


                        Log.e("Placec Predections", jsonObject.toString());


                    } catch (Exception e) {
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This cancels the tag "getLatestDestinations", but this request is queued
                    // under "googleplaces", so a failed autocomplete call leaves other
                    // "googleplaces" requests running.
                    AppController.getInstance().cancelPendingRequests("getLatestDestinations");
                }
            }) {

                @Override
                public Priority getPriority() {
                    return Priority.IMMEDIATE;
                }
            };


            // Both request kinds share the "googleplaces" tag, so cancelling that tag drops
            // pending autocomplete and place-details calls together.
            AppController.getInstance().addToRequestQueue(request, "googleplaces");
        }

    }


    /**
     * Asks only for the geometry field. On an "ok" status the callback gets the location along
     * with the same placeId that was passed in, so the caller can match the reply to its request.
     */
    public void getPlaceById(final String placeId) {

        String url = "https://maps.googleapis.com/maps/api/place/details/json?" +
                "placeid=" + placeId + "&" +
                "fields=geometry" +

                "&key=" + context.getString(R.string.geo_api_key);


        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        PlaceDetailsResults details = new Gson().fromJson(jsonObject.toString(), PlaceDetailsResults.class);

                        // A null result or geometry throws here, and shows the same toast as a
                        // failed status.
                        predictionCallback.onPlaceDetails(details.getResult().getGeometry().getLocation(), placeId);

                    } else
                        Toast.makeText(context, "Place is unidentified, Please try again", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Toast.makeText(context, "Place is unidentified, Please try again", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppController.getInstance().cancelPendingRequests("googleplaces");
            }
        }) {

            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };


        AppController.getInstance().addToRequestQueue(request, "googleplaces");

    }


}
