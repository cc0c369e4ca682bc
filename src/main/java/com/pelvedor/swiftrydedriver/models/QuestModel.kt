/*
 * Carries a quest's id, title, and start and end dates, all nullable.
 */
package com.pelvedor.swiftrydedriver.models

class QuestModel {
    var quest_id: Int? = 0
    var quest_title: String? = ""
    var start_date: String? = ""
    var end_date: String? = ""
}
