package com.pelvedor.swiftrydedriver.fragment

import android.support.v4.app.Fragment

import com.pelvedor.swiftrydedriver.controllers.NetworkController
import com.pelvedor.swiftrydedriver.controllers.SessionController

/**
 * Base of the tab fragments: access to the network and session controllers. Both work before
 * the fragment is attached, so subclasses may use them in property initialisers.
 */
open class BaseFragment : Fragment() {

    /**
     * Read once, when the fragment is constructed, and kept for the fragment's whole life.
     */
    val networkController: NetworkController = NetworkController.getInstance()

    fun sessionController(): SessionController {
        return SessionController.getInstance()
    }
}
