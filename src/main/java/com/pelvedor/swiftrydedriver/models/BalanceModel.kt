/*
 * Mutable holder that pairs cash_collected and go with _prev counterparts; every field except
 * booking_id is a string defaulting to empty.
 */
package com.pelvedor.swiftrydedriver.models

class BalanceModel {
    var booking_id = 0
    var cash_collected: String = ""
    var cash_collected_prev: String = ""
    var go: String = ""
    var go_prev: String = ""
    var status: String = ""
    var posted_date: String = ""
    var requested_date: String = ""
    var currency: String = ""
}
