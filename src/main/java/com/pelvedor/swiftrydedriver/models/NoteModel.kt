/*
 * Holds one note with its star value and a date string.
 */
package com.pelvedor.swiftrydedriver.models

class NoteModel {
    var notes: String = ""
    var star: Int = 0
    var date: String = ""
}
