/*
 * Holds a partner's profile as Gson parses it. Plain properties bind to JSON keys of the same
 * name. The area field and the three lists bind to renamed keys through SerializedName.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class DriverPartnerModel {
    var partner_id: Long? = 0
    var firstname: String? = ""
    var lastname: String? = ""
    var describe_yourself: String? = ""
    var fun_fact: String? = ""
    var favourite_story: String? = ""
    var location: String? = ""
    var image: String? = ""
    var trips_taken: Int? = 0
    var rating: String? = ""
    var user_since: String? = ""
    @SerializedName(value = "area")
    var partnerArea: String? = ""

    /**
     * The lists start empty, so a response that leaves out one of these keys gives an empty list
     * rather than null.
     */
    @SerializedName(value = "rider_compliments")
    var complimentList = ArrayList<ComplementsModel>()

    @SerializedName(value = "known_languages")
    var knownLanguages = ArrayList<LanguageModel>()

    @SerializedName(value = "ask_about")
    var recommendList = ArrayList<RecommendModel>()
}
