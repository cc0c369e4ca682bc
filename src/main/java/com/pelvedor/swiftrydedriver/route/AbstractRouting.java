/*
 * Runs the Directions request in doInBackground, where any network or JSON failure becomes a
 * RouteException kept in a field and signalled by a null result. onPostExecute, back on the main
 * thread, reads that field to report the failure, or picks the shortest route on success.
 * Subclasses only supply the URL.
 */
package com.pelvedor.swiftrydedriver.route;

import android.os.AsyncTask;

import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches routes from the Google Directions web service off the main thread and reports them to a
 * {@link RoutingListener}: onRoutingStart before the request, then onRoutingSuccess or
 * onRoutingFailure, or onRoutingCancelled if the task is cancelled.
 */
public abstract class AbstractRouting extends AsyncTask<Void, Void, List<Route>> {

    /**
     * The Directions "mode" parameter.
     */
    public enum TravelMode {
        BIKING("bicycling"),
        DRIVING("driving"),
        WALKING("walking"),
        TRANSIT("transit");

        private final String value;

        TravelMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final RoutingListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
     * first, so the value written is the one seen there.
     */
    private RouteException exception;

    protected AbstractRouting(RoutingListener listener) {
        this.listener = listener;
    }

    /**
     * The full Directions request URL.
     */
    protected abstract String constructURL();

    @Override
    protected void onPreExecute() {
        listener.onRoutingStart();
    }

    @Override
    protected List<Route> doInBackground(Void... voids) {
        try {
            return parse(download(constructURL()));
        } catch (RouteException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Route> routes) {
        if (routes == null) {
            listener.onRoutingFailure(exception);
        } else {
            // With status OK and no routes, an empty list still counts as success, reported with
            // index 0.
            listener.onRoutingSuccess(routes, shortestRouteIndex(routes));
        }
    }

    @Override
    protected void onCancelled() {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so the listener gets
        // neither success nor failure for that run.
        listener.onRoutingCancelled();
    }

    private static String download(String url) throws RouteException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // For status 400 and above the body comes from the error stream, so the service's JSON
            // error reply still reaches parse instead of failing in getInputStream.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Decoding only after all bytes are read means a multi-byte character split across two
            // 4096-byte reads is not broken.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RouteException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads each route's overview polyline (decoded to points) and the sum of its legs' distances.
     * Any status other than OK is a failure carrying the status and the service's error message.
     */
    private static List<Route> parse(String json) throws RouteException {
        try {
            JSONObject response = new JSONObject(json);
            String status = response.getString("status");
            // For example, ZERO_RESULTS with no error_message gives the message "ZERO_RESULTS",
            // while REQUEST_DENIED with a message gives "REQUEST_DENIED: " followed by that
            // message.
            if (!status.equals("OK")) {
                String message = response.optString("error_message", "");
                throw new RouteException(message.isEmpty() ? status : status + ": " + message);
            }
            JSONArray jsonRoutes = response.getJSONArray("routes");
            List<Route> routes = new ArrayList<>();
            for (int i = 0; i < jsonRoutes.length(); i++) {
                JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
                String encoded = jsonRoute.getJSONObject("overview_polyline").getString("points");
                // Summed in metres over all legs; two legs of 1200 and 800 give a route length of
                // 2000.
                int distance = 0;
                JSONArray legs = jsonRoute.getJSONArray("legs");
                for (int j = 0; j < legs.length(); j++) {
                    distance += legs.getJSONObject(j).getJSONObject("distance").getInt("value");
                }
                routes.add(new Route(PolyUtil.decode(encoded), distance));
            }
            return routes;
        } catch (JSONException e) {
            throw new RouteException(e.toString(), e);
        }
    }

    /**
     * Only a strictly smaller distance replaces the current pick, so ties keep the first;
     * distances 5000, 3000, 3000 give index 1, and an empty list gives 0.
     */
    private static int shortestRouteIndex(List<Route> routes) {
        int shortest = 0;
        for (int i = 1; i < routes.size(); i++) {
            if (routes.get(i).getDistanceValue() < routes.get(shortest).getDistanceValue()) {
                shortest = i;
            }
        }
        return shortest;
    }
}
