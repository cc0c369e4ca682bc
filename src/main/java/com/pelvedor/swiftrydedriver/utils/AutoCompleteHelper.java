/*
 * Wires Google Places autocomplete into a group of AutoCompleteTextViews whose suggestions appear
 * in a separate ListView. getInstance hands out one shared instance. setData or setDataSavePlace
 * stores the context, fields, list and bounds, builds an auto-managed GoogleApiClient, and then
 * initialize attaches one country-filtered PlaceArrayAdapter to every field. Tapping a suggestion
 * fills the focused field and requests that place's details by id. The result goes to the
 * ClickListener when one is set; otherwise it becomes the session's start or end location.
 * destructor disconnects the client.
 */
package com.pelvedor.swiftrydedriver.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.pelvedor.swiftrydedriver.adapter.PlaceArrayAdapter;
import com.pelvedor.swiftrydedriver.controllers.SessionController;
import com.pelvedor.swiftrydedriver.models.PlaceAutocompleteCustom;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.List;

public class AutoCompleteHelper {

    /**
     * Receives the full Place once details arrive; when a listener is set, the SessionController
     * start and end values are left untouched.
     */
    public interface ClickListener {
        public void sendData(Place place);
    }

    private ClickListener clickListener;
    /**
     * Client id passed to enableAutoManage; an activity auto-manages at most one client per id.
     */
    private final int
            GOOGLE_API_CLIENT_ID = 0;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private AutoCompleteTextView mAcTvPick, mAcTvDrop;
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds BOUNDS_AUTOCOMPLETE;
    private List<AutoCompleteTextView> autoList;
    private ListView mListView;
    /**
     * Lazily created shared instance; each setData call replaces the context and views it holds.
     */
    private static AutoCompleteHelper helper;
    private SessionController sessionController;
    Context mContext;

    public AutoCompleteHelper() {
    }

    public static AutoCompleteHelper getInstance() {
        if (helper == null) {
            helper = new AutoCompleteHelper();
        }
        return helper;
    }

    /**
     * The context is cast to FragmentActivity for enableAutoManage, which ties connecting and
     * disconnecting to the activity's lifecycle. The connection callbacks hand the client to the
     * adapter on connect and take it away on suspension.
     */
    private void setGoogleClient() {

        mGoogleApiClient = new GoogleApiClient
                .Builder(mContext)
                .enableAutoManage((FragmentActivity) mContext, GOOGLE_API_CLIENT_ID, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        /**
                         * Successfully connected to the API client. Pass it to the adapter to enable API access.
                         */
                        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        /**
                         * Connection to the API client has been suspended. Disable access to the client.
                         */
                        mPlaceArrayAdapter.setGoogleApiClient(null);
                    }
                })
                .build();
    }

    /**
     * Fields are stored before setGoogleClient and initialize run, because both read them.
     * clickListener is not touched, so on the shared instance a listener from an earlier
     * setDataSavePlace call still receives results.
     */
    public void setData(Context mContext, List<AutoCompleteTextView> autoList, ListView mListView, LatLngBounds BOUNDS_AUTOCOMPLETE) {
        this.mContext = mContext;
        this.mListView = mListView;
        sessionController = SessionController.getInstance();
        this.BOUNDS_AUTOCOMPLETE = BOUNDS_AUTOCOMPLETE;
        this.autoList = autoList;
        setGoogleClient();
        initialize();
    }

    /**
     * Same setup as setData, plus a listener that takes every selected Place instead of the
     * session's start and end.
     */
    public void setDataSavePlace(Context mContext, List<AutoCompleteTextView> autoList, ListView mListView, LatLngBounds BOUNDS_AUTOCOMPLETE,
                                 ClickListener clickListener) {
        this.clickListener = clickListener;
        this.mContext = mContext;
        this.mListView = mListView;
        sessionController = SessionController.getInstance();
        this.BOUNDS_AUTOCOMPLETE = BOUNDS_AUTOCOMPLETE;
        this.autoList = autoList;
        setGoogleClient();
        initialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Only a connected client is released from the activity and disconnected; any Throwable raised
     * here is logged rather than thrown.
     */
    public void destructor() {
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.stopAutoManage((AppCompatActivity) mContext);
                mGoogleApiClient.disconnect();
            }
            finalize();

        } catch (Throwable e) {
            Log.e("AutoCompleteHelper", "Destructor Error:" + e.getMessage());
        }
    }

    public AutoCompleteTextView getPickUpTv() {
        return mAcTvPick;
    }

    public AutoCompleteTextView getDropOffTv() {
        return mAcTvDrop;
    }

    /**
     * Requires setData or setDataSavePlace first, since it reads the session, field list, list
     * view and bounds.
     */
    public void initialize() {
        /**
         * Adapters
         */
        //restrict auto complete to Pakistan, otherwise to Canada
        String countryFilterCode = sessionController.getDriverModel().getCountry_name().equalsIgnoreCase("Pakistan") ? "PK" : "CA";
        // The driver's country name is compared ignoring case, and any name other than Pakistan
        // yields CA.
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                .setCountry(countryFilterCode)
                .build();
        mPlaceArrayAdapter = new PlaceArrayAdapter(mContext, android.R.layout.simple_list_item_1,
                BOUNDS_AUTOCOMPLETE, autocompleteFilter, mListView);


        // A threshold of 1 starts suggestions after the first typed character; all fields share
        // one adapter and so one suggestion list.
        for (int i = 0; i < autoList.size(); i++) {
            autoList.get(i).setThreshold(1);
            autoList.get(i).setAdapter(mPlaceArrayAdapter);
        }


        // The client is handed over here and again in onConnected, so the adapter holds it whether
        // or not the connection is already up.
        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        /**
         * Set up the on item click listener for the suggestion list view
         */
        mListView.setOnItemClickListener(mListViewClickListener);
    }

    /**
     * Listener for item clicks on the suggestion list view
     */

    private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlaceAutocompleteCustom item = mPlaceArrayAdapter.getItem(position);
            item.type.name();
            if (item != null) {
                final String placeId = String.valueOf(item.placeId);
                Log.e("Location", "Selected: " + item.description);

                // Details arrive asynchronously in mListViewCallback, after the text below has
                // already been filled in.
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                        .getPlaceById(mGoogleApiClient, placeId);
                placeResult.setResultCallback(mListViewCallback);
                Log.e("Location", "Fetching details for ID: " + item.placeId);
                // Only the first focused field gets the text.
                for (int i = 0; i < autoList.size(); i++) {
                    if (autoList.get(i).hasFocus()) {
                        // Detaching the adapter while setting the text stops the new text from
                        // starting another filter and reopening the suggestions.
                        autoList.get(i).setAdapter(null);
                        autoList.get(i).setText(item.description);
                        autoList.get(i).setAdapter(mPlaceArrayAdapter);
                        break;
                    }
                }
                // Clearing the list's adapter hides the suggestions once one is picked.
                mListView.setAdapter(null);
            }
        }
    };

    /**
     * Callback for results from a Places Geo Data API query. Passes the first place result to
     * the click listener, or stores it as the start or end location of the session.
     */
    private ResultCallback<PlaceBuffer> mListViewCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed query nothing is sent or stored.
            if (!places.getStatus().isSuccess()) {
                Log.e("Location", "Place query did not complete. Error: " +
                        places.getStatus().toString());
                return;
            }
            // Selecting the first object buffer.
            Place place = places.get(0);
            Log.e("name", place.getName().toString());
            Log.e("coordinates", place.getLatLng().toString());
            if (clickListener != null) {
                clickListener.sendData(place);
            } else {
                // Focus is checked when the result arrives, not when the item was tapped. The
                // first field sets the start and the last sets the end; with a single field it
                // always counts as the start, and middle fields store nothing.
                if (autoList.get(0).hasFocus()) {
                    sessionController.setStartLatLng(place.getLatLng());
                    sessionController.setStartAddress(place.getAddress().toString());
                } else if (autoList.get(autoList.size() - 1).hasFocus()) {
                    sessionController.setEndLatLng(place.getLatLng());
                    sessionController.setEndAddress(place.getAddress().toString());
                }
            }
        }


    };


    /**
     * Builds a box reaching about radius metres north, south, east and west of center. Each corner
     * is offset by radius times root two along headings 225 and 45 degrees. For radius 1000 the
     * corners lie about 1414 m away, roughly 1000 m along each axis.
     */
    public LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Method disable auto complete text view
     */
    public void disableAutoComplete(AutoCompleteTextView autoCompleteTextView) {
        try {
            // A threshold of 300 characters means suggestions practically never open, which turns
            // autocomplete off without removing the adapter.
            autoCompleteTextView.setThreshold(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * This Method provides you make enable auto complete text view
     */
    public void enableAutoComplete(AutoCompleteTextView autoCompleteTextView) {
        // Restores the one-character threshold set in initialize.
        autoCompleteTextView.setThreshold(1);
    }
}
