/*
 * Describes one vehicle; is_default is an integer flag rather than a Boolean.
 */
package com.pelvedor.swiftrydedriver.models

class VehicleInfoModel {
    var id: Int? = 0
    var vehicle_name: String? = ""
    var number_plate: String? = ""
    var image: String? = ""
    var is_default: Int? = 0
    var vehicle_type: String? = ""
}
