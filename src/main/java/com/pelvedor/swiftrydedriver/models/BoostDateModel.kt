package com.pelvedor.swiftrydedriver.models

/**
 * Selectable date entry with a title; selected starts false.
 */
class BoostDateModel {
    var selected = false
    var title = ""
}

// Getter-style call used by BoostCalenderActivity.
fun BoostDateModel.getTitle() = title
