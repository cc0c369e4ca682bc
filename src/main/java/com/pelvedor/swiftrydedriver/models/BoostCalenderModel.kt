package com.pelvedor.swiftrydedriver.models

/**
 * Calendar cell for a boost day; selected marks the chosen cell.
 */
class BoostCalenderModel {
    var selected = false
    var title = ""
    var subtitle = ""
    var day = ""
}
