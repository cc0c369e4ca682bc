/*
 * Carries a saved place (its coordinates, place id, dates and flags) between Android components by
 * flattening it into a Parcel. writeToParcel writes the fields in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in exactly that order, so the two lists
 * must always change together.
 */
package com.pelvedor.swiftrydedriver.models

import android.os.Parcel
import android.os.Parcelable

class SavedPlacesModel() : Parcelable {

    var id: Int? = 0
    var name: String? = ""
    var type: Int? = 0
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    var place_id: String? = ""
    var date: String? = ""
    var arrival_time: String = ""
    var is_set: Int? = 0
    var created_at: String? = ""
    var find_ride: Int = 0

    /**
     * Reads fields in the order writeToParcel wrote them; find_ride sits between arrival_time and
     * is_set in both, and any mismatch shifts every later read.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        name = parcel.readString()
        type = parcel.readValue(Int::class.java.classLoader) as? Int
        latitude = parcel.readValue(Double::class.java.classLoader) as? Double
        longitude = parcel.readValue(Double::class.java.classLoader) as? Double
        place_id = parcel.readString()
        date = parcel.readString()
        arrival_time = parcel.readString()!!
        find_ride = parcel.readInt()
        is_set = parcel.readValue(Int::class.java.classLoader) as? Int
        created_at = parcel.readString()
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue tags each nullable number with its type, so a null id, type or coordinate
        // comes back as null rather than zero.
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeValue(type)
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeString(place_id)
        parcel.writeString(date)
        parcel.writeString(arrival_time)
        parcel.writeInt(find_ride)
        parcel.writeValue(is_set)
        parcel.writeString(created_at)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SavedPlacesModel> {
        override fun createFromParcel(parcel: Parcel): SavedPlacesModel {
            return SavedPlacesModel(parcel)
        }

        override fun newArray(size: Int): Array<SavedPlacesModel?> {
            return arrayOfNulls(size)
        }
    }
}
