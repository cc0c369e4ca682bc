/*
 * Mutable calendar entry with a selection flag and three text fields; the extension functions
 * below give getter and setter style access, assigning straight to the properties.
 */
package com.pelvedor.swiftrydedriver.models

class BoostCalenderModel {
    var selected = false
    var title = ""
    var subtitle = ""
    var day = ""
}

// Accessor-style calls used by BoostCalenderActivity.
fun BoostCalenderModel.getDay() = day
fun BoostCalenderModel.setDay(day: String) { this.day = day }
fun BoostCalenderModel.setTitle(title: String) { this.title = title }
fun BoostCalenderModel.setSubtitle(subtitle: String) { this.subtitle = subtitle }
