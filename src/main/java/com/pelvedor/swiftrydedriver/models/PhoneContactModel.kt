/*
 * Holds a phone contact for a list, with a selection flag, a view type that defaults to 1, and a
 * header name.
 */
package com.pelvedor.swiftrydedriver.models

class PhoneContactModel {
    var id: Int = 0
    var isSelected: Boolean = false
    var name: String = ""
    var number: String = ""
    var viewType = 1
    var headerName = ""
}
