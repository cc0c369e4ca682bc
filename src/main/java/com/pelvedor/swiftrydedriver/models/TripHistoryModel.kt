/*
 * Summarises one past trip; fare and date stay text, and status is an integer.
 */
package com.pelvedor.swiftrydedriver.models

class TripHistoryModel {
    var trip_id:Int = 0
    var fare:String = ""
    var trip_status:Int = 0
    var vehicle_type_id:Int = 0
    var trip_date:String = ""
    var currency:String = ""
    var car_type:String = ""
}
