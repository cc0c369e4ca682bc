package com.pelvedor.swiftrydedriver.activities

import android.arch.lifecycle.Lifecycle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout

import com.android.volley.Request
import com.pelvedor.swiftrydedriver.R
import com.pelvedor.swiftrydedriver.controllers.NetworkController
import com.pelvedor.swiftrydedriver.controllers.SessionController
import com.pelvedor.swiftrydedriver.interfaces.SingleChoiceDialog
import com.pelvedor.swiftrydedriver.models.CheckStatusResponse
import com.pelvedor.swiftrydedriver.utils.Utils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of every screen: gives access to the network and session controllers, asks the server for
 * the driver's status, and has the map and size helpers the map screens use. It needs no
 * signed-in driver, so the splash and start screens can extend it too.
 *
 * It does not register itself on the EventBus; each screen registers in its own onResume, and
 * then also receives the CheckStatusResponse handled here. A screen still on the bus when it is
 * destroyed leaves it here.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * The same singleton for every screen, so holding it here costs nothing per screen.
     */
    val networkController: NetworkController = NetworkController.getInstance()

    fun sessionController(): SessionController {
        return SessionController.getInstance()
    }

    /**
     * Asks the server for the signed-in driver's status (online status, admin approval, and
     * whether the app must sign out or be updated). The loader view is shown while the request
     * runs; the reply is posted as a CheckStatusResponse, handled by the screen (MainActivity's
     * OnCheckStatusBase) and by onCheckStatusResponse below.
     */
    fun checkStatus(view: View) {
        val params = HashMap<String, String>()
        // With no signed-in driver the session's driver id is 0, and that is what is sent.
        params["driver_id"] = sessionController().driverModel.id.toString()
        // The last flag turns posting on, so the reply reaches every screen on the bus, not only
        // this one.
        networkController.initRequest(this, "checkStatus", Request.Method.POST, params,
                CheckStatusResponse::class.java, false, view, false, false, true)
    }

    /**
     * Acts on the sign-out and update flags of a status reply: a forced sign-out ends the session
     * at once, a requested one after the driver reads the message; a forced update sends the
     * driver to the store, a requested one only shows the message.
     */
    @Subscribe
    fun onCheckStatusResponse(response: CheckStatusResponse) {
        // Only the first matching flag is acted on, in this order: a forced sign-out outranks a
        // requested one, and any sign-out outranks an update.
        when {
            response.force_logout_required == 1 -> Utils.afterLogout(this)
            response.logout_required == 1 ->
                Utils.okInfoDialog(this, "", response.logout_message ?: "", object : SingleChoiceDialog {
                    override fun positiveClick() {
                        Utils.afterLogout(this@BaseActivity)
                    }
                })
            response.force_update_required == 1 ->
                Utils.okInfoDialog(this, "", response.update_required_message ?: "", object : SingleChoiceDialog {
                    override fun positiveClick() {
                        Utils.openAppInStore(this@BaseActivity)
                    }
                })
            response.update_required == 1 ->
                Utils.infoDialog(this, "", response.update_required_message ?: "", false, false)
        }
    }

    /**
     * Joins the bus on resume, unless the screen stayed on it through a pause (see leaveBus).
     */
    fun joinBus() {
        // EventBus throws if an object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Leaves the bus on pause, unless a request is still in flight (`waiting`): its reply still
     * comes to the screen, whose handler then calls leaveBusIfPaused.
     */
    fun leaveBus(waiting: Boolean) {
        if (!waiting)
            EventBus.getDefault().unregister(this)
    }

    /** Once the awaited reply has come, a paused screen takes no more events. */
    fun leaveBusIfPaused() {
        // A screen that has come back to the front keeps its registration; only one still paused
        // leaves.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers a screen destroyed while still waiting on a reply, which leaveBus left
        // registered; otherwise the bus would keep the dead screen.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Moves the map's "my location" button (inside the MapFragment with id map) from the top
     * right corner to the bottom right, clear of the toolbar. The button is the view with id 2
     * beside the map's view with id 1.
     */
    fun setLocationButton() {
        val mapView = fragmentManager.findFragmentById(R.id.map)?.view ?: return
        // If either lookup fails (no map fragment yet, or a different view layout), the button
        // stays where it is.
        val locationButton = (mapView.findViewById<View>(1)?.parent as? View)?.findViewById<View>(2) ?: return
        // The cast assumes the button sits in a RelativeLayout; any other parent throws
        // ClassCastException.
        val layoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams
        // Passing 0 removes the top rule; left beside the bottom rule, it would stretch the button
        // between the two.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        val margin = convertDpToPixel(16f)
        layoutParams.setMargins(0, 0, margin, margin)
        locationButton.layoutParams = layoutParams
    }

    /**
     * Converts a size in dp to whole pixels for this screen's density.
     */
    fun convertDpToPixel(dp: Float): Int {
        // DENSITY_DEFAULT is 160, so 16 dp at 420 dpi is 16 × 420 / 160 = 42 px; 10 dp there is
        // 26.25, rounded to 26.
        return Math.round(dp * resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)
    }
}
