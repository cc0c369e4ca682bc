/*
 * Flat status payload: a code and message plus nullable Int fields for logout, update, online and
 * approval states, with optional messages for logout and update.
 */
package com.pelvedor.swiftrydedriver.models

class CheckStatusResponse {
    var code = 0
    var message: String = ""
    var status: Int? = 0
    var logout_required: Int? = 0
    var force_logout_required: Int? = 0
    var logout_message: String? = ""
    var update_required: Int? = 0
    var force_update_required: Int? = 0
    var update_required_message: String? = ""
    var online_status: Int? = 0
    var admin_approval: Int? = 0
}
