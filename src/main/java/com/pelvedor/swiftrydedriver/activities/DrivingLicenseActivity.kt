package com.pelvedor.swiftrydedriver.activities

import com.pelvedor.swiftrydedriver.R

/**
 * Sign-up step after the vehicle type: a photo of the driving licence, on the registration book's
 * screen, then the vehicle registration book.
 */
class DrivingLicenseActivity : RegistrationBookActivity() {
    /**
     * nextStep is the parent class itself, so after the licence photo the plain registration book
     * step follows.
     */
    override val nextStep: Class<*> = RegistrationBookActivity::class.java
    override val titleRes = R.string.driving_license
}
