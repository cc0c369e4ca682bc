package com.pelvedor.swiftrydedriver.models

/**
 * A title/value pair: one fare line of a completed trip ("fare_details"), one waybill row, or the
 * message of a startTrip/rateRider reply.
 */
class GenericModel {
    /**
     * Either field is nullable, and a parsed null overrides the empty default.
     */
    var title: String? = ""
    var value: String? = ""
}
