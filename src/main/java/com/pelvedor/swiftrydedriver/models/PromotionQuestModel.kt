/*
 * Holds a quest's details and progress. Trip counts and fares arrive as strings, so any arithmetic
 * on them needs parsing first.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class PromotionQuestModel {
    var quest_id: Int = 0
    var quest_title: String = ""
    var quest_description: String = ""
    var note: String = ""
    var start_date_time: String = ""
    var end_date_time: String = ""
    var completed_trips: String = ""
    var total_trips: String = ""
    var remaining_trips: String = ""
    var current_progress_fare: String = ""
    var remaining_progress_fare: String = ""
    /**
     * The annotation applies to the property below despite the blank line, binding the JSON key
     * targated_values.
     */
    @SerializedName(value = "targated_values")

    var targated_values: List<TargetValuesModel> = ArrayList()
}
