/*
 * Pairs a trip limit with a price, both held as nullable strings.
 */
package com.pelvedor.swiftrydedriver.models

class ExtraPaymentModel {
    var trip_limit: String? = ""
    var price: String? = ""
}
