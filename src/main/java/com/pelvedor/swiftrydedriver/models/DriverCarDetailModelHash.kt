/*
 * Wraps a single responseString, empty by default, with no parsing of its content.
 */
package com.pelvedor.swiftrydedriver.models

class DriverCarDetailModelHash {
    var responseString: String = ""
}
