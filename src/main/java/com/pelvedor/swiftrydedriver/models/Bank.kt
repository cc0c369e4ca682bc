package com.pelvedor.swiftrydedriver.models

/**
 * A bank the driver can be paid into, as listed by getBanks and held in BankAccount.bank_names.
 */
class Bank {
    /**
     * Both fields are nullable despite their defaults, so check before use.
     */
    var bank_id: Long? = 0
    var bank_name: String? = ""
}
