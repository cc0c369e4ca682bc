package com.pelvedor.swiftrydedriver.models

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * A topic riders can ask the driver about ("ask_about" in the partner profile, getRecommendations
 * items {id, name}). The selected ones are stored in the `recommend` table, keyed by the server id.
 */
@Entity(tableName = "recommend")
class RecommendModel {
    /**
     * The server id is the key, so two topics with one id cannot both be stored.
     */
    @PrimaryKey
    var id: Int = 0
    var name: String? = ""
    /**
     * Local state only: whether the topic is ticked in the list.
     */
    var isSelected: Boolean = false
}
