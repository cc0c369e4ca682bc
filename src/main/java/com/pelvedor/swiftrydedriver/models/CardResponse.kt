/*
 * Response holding a list of PaymentMethodsModel cards, starting empty, and a nullable
 * payment_type.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

class CardResponse {
    @SerializedName(value = "cards")
    var cards: ArrayList<PaymentMethodsModel> = ArrayList()

    @SerializedName(value = "payment_type")
    var payment_type: Int? = 0
}
