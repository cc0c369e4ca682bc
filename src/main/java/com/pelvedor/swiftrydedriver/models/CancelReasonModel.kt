/*
 * Cancel option holding a local selected flag plus nullable id, title, show_input and charge;
 * extension functions below read charge and set selected.
 */
package com.pelvedor.swiftrydedriver.models

class CancelReasonModel {
    var selected = false
    var id: Int? = 0
    var title: String? = ""
    var show_input: Int? = 0
    var charge: Int? = 0
}

// Accessor-style calls used by EnRouteActivity.
fun CancelReasonModel.getCharge() = charge
fun CancelReasonModel.setSelected(selected: Boolean) { this.selected = selected }
