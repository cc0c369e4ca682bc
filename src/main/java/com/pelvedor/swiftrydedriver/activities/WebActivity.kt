package com.pelvedor.swiftrydedriver.activities

/** The web page screen: PinkSlipActivity shows any "URL" with its "title". */
typealias WebActivity = PinkSlipActivity
