// Stand-in for the legacy Places API's AutocompletePrediction (com.google.android.gms.location.places), which no
// registry reachable here serves. It holds just the members this app calls: the place's id and its full text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    /**
     * The place's name and address in one line. When matchStyle is not null, each part of the text that
     * matches the query is given that style.
     */
    CharSequence getFullText(CharacterStyle matchStyle);
}
