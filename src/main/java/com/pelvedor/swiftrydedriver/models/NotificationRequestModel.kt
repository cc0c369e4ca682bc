package com.pelvedor.swiftrydedriver.models

/**
 * Data of a booking-request or trip-cancelled push, carried as JSON in the "notifyValue" and
 * "Model" extras. The strings stay nullable because the push payload may lack a key.
 */
class NotificationRequestModel {
    var notification_type: String? = ""
    var booking_no: String? = ""
    /**
     * Primitive, so a payload without request_id reads 0, not null.
     */
    var request_id: Int = 0
    var title: String? = ""
    var body: String? = ""
    /** Seconds the driver has to accept the request. */
    var timeout: Int = 0
    var fire_time: String? = ""
    /** JSON array of {latitude, longitude} points, pickup first. */
    var waypoints: String? = ""
    /**
     * These limits arrive as text and must be parsed before any arithmetic.
     */
    var max_time: String? = ""
    var min_distance: String? = ""
    var max_distance: String? = ""
}
