/*
 * Pairs a nullable country id with a nullable country name, defaulting to 0 and empty.
 */
package com.pelvedor.swiftrydedriver.models

class CountriesModel {
    var country_id: Int? = 0
    var country_name: String? = ""
}
