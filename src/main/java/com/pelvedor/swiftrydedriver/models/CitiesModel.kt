/*
 * Pairs a nullable city id with a nullable city name, defaulting to 0 and empty.
 */
package com.pelvedor.swiftrydedriver.models

class CitiesModel {
    var city_id: Int? = 0
    var city_name: String? = ""
}
