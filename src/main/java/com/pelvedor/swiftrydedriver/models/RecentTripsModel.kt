/*
 * Holds only a title string for a recent trip entry.
 */
package com.pelvedor.swiftrydedriver.models

class RecentTripsModel {
    var title : String="";
}
