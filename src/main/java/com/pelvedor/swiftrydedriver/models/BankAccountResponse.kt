/*
 * Wraps a nullable status and a bank_details object that starts as a fresh BankAccount.
 */
package com.pelvedor.swiftrydedriver.models

import com.google.gson.annotations.SerializedName

class BankAccountResponse {
    var status: Int? = 0

    /**
     * The annotation fixes the JSON key, so renaming the property keeps deserialization working.
     */
    @SerializedName(value = "bank_details")
    var bank_details: BankAccount = BankAccount()
}
