package com.pelvedor.swiftrydedriver.models

/**
 * One rider's feedback on a trip, as listed by getDriverFeedback.
 */
class FeedbackModel {
    var rider_name: String? = ""
    var image: String? = ""
    /**
     * Primitive, so a reply without rating leaves 0 rather than null.
     */
    var rating: Float = 0f
    var comment: String? = ""
    var date: String? = ""
}
