/*
 * Holds a state's id and name, both nullable, with zero and empty defaults.
 */
package com.pelvedor.swiftrydedriver.models

class StatesModel {
    var state_id: Int? = 0
    var state_name: String? = ""
}
