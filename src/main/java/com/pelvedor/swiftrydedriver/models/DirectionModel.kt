/*
 * Holds distance and duration text plus start and end LatLng, both defaulting to 0,0.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.android.gms.maps.model.LatLng

class DirectionModel {
    var distance: String = ""
    var duration: String = ""
    var startLatLng: LatLng = LatLng(0.0, 0.0)
    var endLatLng: LatLng = LatLng(0.0, 0.0)
}
