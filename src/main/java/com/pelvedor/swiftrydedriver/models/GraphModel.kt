/*
 * Holds one point for an earnings chart: counts are integers, while money, dates and times are
 * strings.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

class GraphModel {
    var trip_id: Int = 0
    var trips_taken: Int = 0
    var earning: String = ""
    var date: String = ""
    /**
     * Read from the JSON key date1, separate from the date field above.
     */
    @SerializedName("date1")
    var numaricDate: String = ""
    var day: String = ""
    var currency: String = ""
    var time: String = ""
}
