package com.pelvedor.swiftrydedriver.models

/**
 * Event posted on EventBus when a request fails, and by a few dialogs and replies that screens
 * handle in the same place. The screens tell cases apart by code (0 = server or validation error,
 * show message; the other codes are listed at the top of NetworkController); message is the text
 * to show, usually the server's.
 */
class ErrorModel(val code: Int, val message: String)
