/*
 * Carries a day and boost string pair through an Android Parcel; CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.pelvedor.swiftrydedriver.models

import android.os.Parcel
import android.os.Parcelable

class BoostModel() : Parcelable {
    var day = ""
    var boost = ""

    constructor(parcel: Parcel) : this() {
        // Reads must follow writeToParcel's order; the !! throws if a null string sits at that
        // position.
        day = parcel.readString()!!
        boost = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day)
        parcel.writeString(boost)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BoostModel> {
        override fun createFromParcel(parcel: Parcel): BoostModel {
            return BoostModel(parcel)
        }

        override fun newArray(size: Int): Array<BoostModel?> {
            return arrayOfNulls(size)
        }
    }
}
