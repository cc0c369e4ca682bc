/*
 * Gson target for the sign-in reply; it maps the JSON keys user, languages and token onto renamed
 * fields that have non-null defaults.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

class SignInResponse {
    @SerializedName("user")
    var driverModel: DriverModel = DriverModel()

    @SerializedName("languages")
    var languages: ArrayList<LanguageModel> = ArrayList()

    @SerializedName("token")
    var authToken: String = ""

}
