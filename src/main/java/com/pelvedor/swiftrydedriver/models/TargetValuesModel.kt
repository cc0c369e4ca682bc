/*
 * Pairs a trip count limit with its price, which is kept as text.
 */
package com.pelvedor.swiftrydedriver.models

class TargetValuesModel {
    var trip_limit:Int = 0
    var price:String = ""
}
