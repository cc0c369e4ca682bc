/*
 * Declares two no-argument callbacks, positiveClick and negativeClick, so an implementer handles
 * either choice.
 */
package com.pelvedor.swiftrydedriver.interfaces

interface TwoChoiceDialog {
    fun positiveClick()
    fun negativeClick()
}
