package com.pelvedor.swiftrydedriver.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.pelvedor.swiftrydedriver.models.PlaceAutocompleteCustom;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions for the typed text, from the Places Geo Data autocomplete API. It is the
 * adapter of the AutoCompleteTextViews (their filter runs the query) and each new set of results
 * is also listed in the screen's ListView, whose item clicks AutoCompleteHelper handles.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceAutocompleteCustom> implements Filterable {

    private static final String TAG = "PlaceArrayAdapter";
    private GoogleApiClient mGoogleApiClient;
    private AutocompleteFilter mPlaceFilter;
    private LatLngBounds mBounds;
    private ListView mListView;
    /**
     * Starts empty, so the adapter shows nothing until the first query returns.
     */
    private ArrayList<PlaceAutocompleteCustom> mResultList = new ArrayList<>();

    /**
     * @param resource row layout, e.g. android.R.layout.simple_list_item_1; rows show the
     *                 description
     * @param bounds   biases the results towards this area; may be null
     * @param filter   restricts the results, e.g. to one country
     * @param listView lists the suggestions
     */
    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds,
                             AutocompleteFilter filter, ListView listView) {
        // No list goes to ArrayAdapter; getCount and getItem read mResultList instead, so
        // ArrayAdapter's own add or clear would not show.
        super(context, resource);
        mBounds = bounds;
        mPlaceFilter = filter;
        mListView = listView;
    }

    /**
     * The client used for the queries; null stops them. It may be handed over before it has
     * connected.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocompleteCustom getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Runs the autocomplete query and waits for it, so it must be called off the UI thread (the
     * filter does). Returns null without a client or when the query fails.
     */
    private ArrayList<PlaceAutocompleteCustom> getPredictions(CharSequence constraint) {
        // Without a client the query ends at once with null, which the filter treats like no
        // match.
        if (mGoogleApiClient != null) {
            Log.i(TAG, "Executing autocomplete query for: " + constraint);
            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                    .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter);
            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting place predictions: " + status.toString());
                // The buffer must be released on every path, failure included.
                autocompletePredictions.release();
                return null;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");
            ArrayList<PlaceAutocompleteCustom> resultList = new ArrayList<>(autocompletePredictions.getCount());
            for (int i = 0; i < autocompletePredictions.getCount(); i++) {
                AutocompletePrediction prediction = autocompletePredictions.get(i);
                resultList.add(new PlaceAutocompleteCustom(prediction.getPlaceId(),
                        prediction.getFullText(null), PlaceAutocompleteCustom.PlaceType.PREDICTION));
            }
            // Buffer release
            autocompletePredictions.release();
            return resultList;
        }
        Log.e(TAG, "Google API client is not connected.");
        return null;
    }

    @Override
    public Filter getFilter() {
        // AutoCompleteTextView takes the filter once, when it is given the adapter, and reuses it
        // for each typed text.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint (cleared text) returns empty results, which clears the list
                // below.
                if (constraint != null) {
                    // Query the autocomplete API for the entered constraint
                    ArrayList<PlaceAutocompleteCustom> resultList = getPredictions(constraint);
                    if (resultList != null) {
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                // Runs on the filter's worker thread; mResultList is only swapped in
                // publishResults, on the UI thread, so the views never see a half-built list.
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty answer and a failed query both arrive with count 0 and are handled
                // alike.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocompleteCustom>) results.values;
                    // The suggestions list shows this adapter again; a chosen place clears it.
                    mListView.setAdapter(PlaceArrayAdapter.this);
                    notifyDataSetChanged();
                } else {
                    // No match (or no answer): the old suggestions no longer fit the text.
                    mResultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
