// Stand-in for the legacy Places API's Place (com.google.android.gms.location.places, play-services-places
// before 16.0.0's removal), which no registry reachable here serves. It holds just the members this app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
