package com.pelvedor.swiftrydedriver.models

/**
 * The driver's stored payout account; business_type is 0 for an individual, 1 for a company.
 */
class BankAccount {
    var business_type: Int? = 0
    var holder_name: String? = ""
    var address: String? = ""
    var city: String? = ""
    var phone_number: String? = ""
    var dob: String? = ""
    var nationality: String? = ""
    var cnic: String? = ""
    /**
     * Starts empty and is the only field here declared non-null.
     */
    var bank_names = ArrayList<Bank>()
}
