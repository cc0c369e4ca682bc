/*
 * Describes a stored card. The icon is a non-null Int, kept apart from the nullable card fields,
 * and is_default is held as an Int rather than a Boolean.
 */
package com.pelvedor.swiftrydedriver.models

class PaymentMethodsModel {
    var icon: Int = 0
    var card_id: Long? = 0
    var card_no: String? = ""
    var holder_name: String? = ""
    var expiry_month: Int? = 0
    var expiry_year: Int? = 0
    var is_default: Int? = 0
    var zip_code: Long? = 0
}
