/*
 * Parcelable record of one compliment with nullable id, title, description, image and received
 * count. writeToParcel emits the values in a fixed order, the Parcel constructor reads them back
 * in that same order, and CREATOR lets the framework build single instances and arrays.
 */
package com.pelvedor.swiftrydedriver.models

import android.os.Parcel
import android.os.Parcelable

class ComplementsModel() : Parcelable {
    var compliment_id: Long? = 0
    var compliment_title: String? = ""
    var compliment_description: String? = ""
    var image: String? = ""
    var total_received: Int? = 0

    constructor(parcel: Parcel) : this() {
        // readValue pairs with writeValue so a null Long survives the round trip; the as? cast
        // yields null instead of throwing if the slot holds something else.
        compliment_id = parcel.readValue(Long::class.java.classLoader) as? Long
        compliment_title = parcel.readString()
        compliment_description = parcel.readString()
        image = parcel.readString()
        total_received = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * Keep this order in step with the Parcel constructor; a new field must go at the same
     * position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(compliment_id)
        parcel.writeString(compliment_title)
        parcel.writeString(compliment_description)
        parcel.writeString(image)
        parcel.writeValue(total_received)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ComplementsModel> {
        override fun createFromParcel(parcel: Parcel): ComplementsModel {
            return ComplementsModel(parcel)
        }

        override fun newArray(size: Int): Array<ComplementsModel?> {
            return arrayOfNulls(size)
        }
    }
}
