// Stand-in for the legacy Places API's Places entry point (com.google.android.gms.location.places), which no
// registry reachable here serves. It holds just the members this app calls: the API to add to a
// GoogleApiClient, and GeoDataApi, which here searches a small list of real places (places.json beside these
// classes) instead of Google's servers.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<>("Places.GEO_DATA_API", LocalPlacesClient.BUILDER, LocalPlacesClient.KEY);

    public static final GeoDataApi GeoDataApi = new LocalGeoDataApi();

    private Places() {
    }
}
