// Stand-in for the legacy Places API's GeoDataApi (com.google.android.gms.location.places), which no registry
// reachable here serves. It holds just the calls this app makes: place details by id, and autocomplete
// predictions for a typed query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GeoDataApi {

    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

    /**
     * Places whose name or address contains the query. The bounds (may be null) only bias the order: places
     * inside them come first. The filter (may be null) restricts them to one country.
     */
    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                           LatLngBounds bounds,
                                                                           AutocompleteFilter filter);
}
