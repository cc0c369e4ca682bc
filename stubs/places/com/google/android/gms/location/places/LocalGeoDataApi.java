// Part of the stand-in for the legacy Places API (com.google.android.gms.location.places), which no registry
// reachable here serves: GeoDataApi answered from the place list in places.json instead of Google's servers.
// Each answer is ready at once; setResultCallback delivers it through the main looper, await returns it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Both calls answer synchronously from PlaceList. getPlaceById keeps only the ids that PlaceList
 * knows, and its status is an error only when none of them matched. getAutocompletePredictions
 * keeps a place when its name and address, in lower case, contain the trimmed query, and drops it
 * when a country filter names a different country, ignoring case. Places inside the bounds come
 * first, and each group keeps the list's order.
 */
final class LocalGeoDataApi implements GeoDataApi {

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            PlaceList.Entry place = PlaceList.byId(id);
            if (place != null) {
                found.add(place);
            }
        }
        Status status = found.isEmpty()
                ? new Status(CommonStatusCodes.ERROR, "No place has the id " + Arrays.toString(placeIds))
                : Status.RESULT_SUCCESS;
        return PendingResults.immediatePendingResult(new PlaceBuffer(status, found));
    }

    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds,
                                                                                  AutocompleteFilter filter) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        String country = filter == null ? null : filter.getCountry();
        List<AutocompletePrediction> inBounds = new ArrayList<>();
        List<AutocompletePrediction> elsewhere = new ArrayList<>();
        for (PlaceList.Entry place : PlaceList.all()) {
            if (country != null && !country.equalsIgnoreCase(place.country)) {
                continue;
            }
            if (!place.fullText().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            PlaceList.Prediction prediction = new PlaceList.Prediction(place, needle);
            if (bounds != null && bounds.contains(place.getLatLng())) {
                inBounds.add(prediction);
            } else {
                elsewhere.add(prediction);
            }
        }
        inBounds.addAll(elsewhere);
        return PendingResults.immediatePendingResult(
                new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, inBounds));
    }
}
