package com.pelvedor.swiftrydedriver.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelvedor.swiftrydedriver.R
import com.google.android.gms.maps.MapView

/**
 * The Home tab: the map under MainActivity's own header (online switch, destination and approval
 * banner). The MapView gets the fragment's lifecycle calls, as a MapView outside a MapFragment
 * must.
 */
class HomeFragment : BaseFragment() {

    private lateinit var initView: View

    private lateinit var mapView: MapView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initView = inflater.inflate(R.layout.fragment_home, container, false)
        mapView = initView.findViewById(R.id.map_view)
        // Must be called before the map is used; it restores the map's own saved state.
        mapView.onCreate(savedInstanceState)
        return initView
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // Paused before super, the reverse of onResume, so the map stops while the fragment is
        // still resumed.
        mapView.onPause()
        super.onPause()
    }

    /**
     * The map view lives as long as the fragment's view, so it is destroyed with it.
     */
    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * The map view; MainActivity invalidates it to redraw the map after rating a rider.
     */
    fun getMapView(): View {
        // Throws UninitializedPropertyAccessException if called before onCreateView has run.
        return mapView
    }

    companion object {
        /**
         * Unlike the other tabs, a new instance every time: MainActivity swaps in a fresh Home tab
         * on each selection.
         */
        fun getInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
