// Stand-in for the Google Maps SDK's map objects (see ../SupportMapFragment.kt): plain values,
// nothing is drawn.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Out-of-range values are kept as given, unlike the Maps SDK's LatLng, which clamps latitude to
 * ±90 and wraps longitude into -180 to 180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(private val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(title: String) = apply { this.title = title }

    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    val position = options.position
    val title = options.title
    private var icon = options.icon
    private var infoWindowShown = false

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }

    fun showInfoWindow() {
        infoWindowShown = true
    }

    fun remove() {
        map.markers.remove(this)
    }
}
