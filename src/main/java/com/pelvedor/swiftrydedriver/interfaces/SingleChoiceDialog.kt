/*
 * Declares a single no-argument callback, positiveClick, for an implementer to supply.
 */
package com.pelvedor.swiftrydedriver.interfaces

interface SingleChoiceDialog {
    fun positiveClick()
}
