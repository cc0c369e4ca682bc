/*
 * Wraps the languages array of a response, which starts empty rather than null.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LanguagesResponse {
    @SerializedName(value = "languages")
    var languages: ArrayList<LanguageModel> = arrayListOf()
}
