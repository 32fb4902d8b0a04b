// Stand-in for the Google Maps SDK's map fragment: the real one renders only inside Google Play
// services, which no machine here has. It draws nothing; it hands its GoogleMap to the callback
// later on the main thread, as the real SDK does.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
