/*
 * Holds Int doc_status and id plus doc_name, doc_for, doc_expires and doc_file strings, all empty
 * by default.
 */
package com.pelvedor.swiftrydedriver.models

class DriverDocModel {
    var doc_status = 0
    var id = 0
    var doc_name: String = ""
    var doc_for: String = ""
    var doc_expires: String = ""
    var doc_file: String = ""
}
