package com.pelvedor.swiftrydedriver.models

class VehicleTypeModel {
    /**
     * Icon fields hold Int values, zero when unset.
     */
    var carIconUnSelected: Int = 0
    var carIconSelected: Int = 0
    var title: String = ""
    var description: String = ""
    var max: String = ""
    var isSelected: Boolean = false
}
