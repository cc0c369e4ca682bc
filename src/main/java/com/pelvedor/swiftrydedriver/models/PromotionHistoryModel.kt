/*
 * Summarises one past quest: its id, title, dates, potential earning and an Int participated
 * value.
 */
package com.pelvedor.swiftrydedriver.models

class PromotionHistoryModel {
    var participated: Int = 0
    var quest_id: Int = 0
    var quest_title: String = ""
    var start_date: String = ""
    var end_date: String = ""
    var potential_earning: String = ""
}
