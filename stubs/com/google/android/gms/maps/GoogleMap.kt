// Stand-in for the Google Maps SDK's map (see SupportMapFragment.kt): it keeps what the app puts on
// it, its markers, map type and camera, and hands a tap on a marker to the click listener.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    val markers = ArrayList<Marker>()
    var mapType = MAP_TYPE_NORMAL
    var cameraPosition: CameraPosition? = null
        private set
    private var markerClickListener: OnMarkerClickListener? = null

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers.add(it) }

    fun clear() = markers.clear()

    /**
     * Moves the camera at once, whereas the real map animates toward the target.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** A user's tap on a drawn marker, which the renderer would report. */
    fun tap(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}

class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: com.google.android.gms.maps.model.LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}
