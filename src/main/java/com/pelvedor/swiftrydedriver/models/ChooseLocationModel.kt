/*
 * Holds four display strings, a title, two times and a distance, all empty by default.
 */
package com.pelvedor.swiftrydedriver.models

class ChooseLocationModel {
    var title = ""
    var time1 = ""
    var time2 = ""
    var distance = ""
}
