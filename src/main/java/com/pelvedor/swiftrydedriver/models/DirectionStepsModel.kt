/*
 * One step of a route: distance, instruction and direction text, start and end LatLng defaulting
 * to 0,0, and a selection flag.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.android.gms.maps.model.LatLng

class DirectionStepsModel {
    var isSelected = false
    var distance: String = ""
    var endLocation: LatLng = LatLng(0.0, 0.0)
    var instruction: String = ""
    var startLocation: LatLng = LatLng(0.0, 0.0)
    var direction: String = ""
}
