/*
 * Summarises one past week: a status code, the payment and its currency, and the week's start and
 * end as strings.
 */
package com.pelvedor.swiftrydedriver.models

class PastWeeksModel {
    var booking_status: Int = 0
    var weekly_payment = ""
    var currency = ""
    var week_start_date = ""
    var week_end_date = ""
}
