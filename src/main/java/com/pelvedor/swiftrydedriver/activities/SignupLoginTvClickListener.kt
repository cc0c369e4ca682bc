/*
 * Click listener object whose handler ignores every click it receives.
 */
package com.pelvedor.swiftrydedriver.activities

import android.view.View

internal object SignupLoginTvClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
