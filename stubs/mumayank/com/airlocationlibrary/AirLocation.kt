// A small working replacement for the AirLocation library (not served here), on Android's
// LocationManager: it asks for location permission when told to, then answers with the newest
// known location of an enabled provider, or with the first fix of a single update. Like the
// library, it answers later on the main thread, never inside its constructor.
package mumayank.com.airlocationlibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat

class AirLocation(
    private val activity: Activity,
    shouldRequestPermissions: Boolean,
    /** No settings screen is opened here, so this asks for nothing more. */
    shouldRequestOptimization: Boolean,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun onSuccess(location: Location)
        fun onFailed(locationFailedEnum: LocationFailedEnum)
    }

    enum class LocationFailedEnum { LocationPermissionNotGranted, NoLocationProvider }

    init {
        Handler(Looper.getMainLooper()).post {
            when {
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED -> locate()
                shouldRequestPermissions -> ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS)
                else -> callbacks.onFailed(LocationFailedEnum.LocationPermissionNotGranted)
            }
        }
    }

    /** This replacement starts no activity for a result, so there is nothing to take here. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSIONS) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) locate()
        else callbacks.onFailed(LocationFailedEnum.LocationPermissionNotGranted)
    }

    @SuppressLint("MissingPermission")
    private fun locate() {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val newest = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        val provider = lm.getBestProvider(Criteria(), true)
        when {
            newest != null -> callbacks.onSuccess(newest)
            provider == null -> callbacks.onFailed(LocationFailedEnum.NoLocationProvider)
            else -> lm.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    lm.removeUpdates(this)
                    callbacks.onSuccess(location)
                }
            }, Looper.getMainLooper())
        }
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 1041
    }
}
