/*
 * Ties a vehicle to its insurance, safety certificate and registration book, plus an integer
 * active flag and expiry text.
 */
package com.pelvedor.swiftrydedriver.models

class VehicleDocModel {
    var id: Long? = 0L
    var vehicle_id: Long? = 0L
    var vehicle_name: String? = ""
    var vehicle_insurance: String? = ""
    var safety_certificate: String? = ""
    var registration_book: String? = ""
    var is_active: Int? = 0
    var registration_book_expiry: String? = ""
}
