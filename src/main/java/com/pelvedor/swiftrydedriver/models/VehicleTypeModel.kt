/*
 * Holds a vehicle type's selected and unselected icon values, its text and its selection state,
 * with set-prefixed extension functions that assign each property.
 */
package com.pelvedor.swiftrydedriver.models

class VehicleTypeModel {
    var carIconUnSelected: Int = 0
    var carIconSelected: Int = 0
    var title: String = ""
    var description: String = ""
    var max: String = ""
    var isSelected: Boolean = false
}

// Setter-style calls used by VehicleTypeActivity.
fun VehicleTypeModel.setCarIconSelected(icon: Int) { carIconSelected = icon }
fun VehicleTypeModel.setCarIconUnSelected(icon: Int) { carIconUnSelected = icon }
fun VehicleTypeModel.setTitle(title: String) { this.title = title }
fun VehicleTypeModel.setDescription(description: String) { this.description = description }
fun VehicleTypeModel.setMax(max: String) { this.max = max }
/**
 * setSelected writes isSelected, the only setter here whose suffix differs from its property name.
 */
fun VehicleTypeModel.setSelected(selected: Boolean) { isSelected = selected }
