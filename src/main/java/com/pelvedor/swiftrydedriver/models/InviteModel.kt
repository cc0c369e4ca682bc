/*
 * Describes one invite: the invited friend's id fields, name, phone and avatar, the target and
 * what remains of it, and display texts.
 */
package com.pelvedor.swiftrydedriver.models

class InviteModel {
    var invite_id: Int? = 0
    var user_id: Int? = 0
    var friend_name: String? = ""
    var friend_phone: String? = ""
    var friend_avatar =""
    var target: Int?= 0
    var remaining_target: Int?= 0
    var invite_details: String? = ""
    var invite_title: String? = ""
    var invite_subtitle: String? = ""
}
