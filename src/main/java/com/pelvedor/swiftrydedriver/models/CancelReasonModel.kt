package com.pelvedor.swiftrydedriver.models

/**
 * Cancel reason entry; selected is local state, the other fields are nullable.
 */
class CancelReasonModel {
    var selected = false
    var id: Int? = 0
    var title: String? = ""
    var show_input: Int? = 0
    var charge: Int? = 0
}
