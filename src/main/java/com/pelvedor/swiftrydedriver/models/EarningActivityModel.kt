/*
 * Carries one earning entry: its title, date and cost, all kept as text.
 */
package com.pelvedor.swiftrydedriver.models

class EarningActivityModel {
    var title: String = ""
    var date: String = ""
    var cost: String = ""
}
