package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class Splashscreen : AppCompatActivity() {
    private var gpslistener: LocationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        askforlocations()


    }
    override fun onStart() {
        super.onStart()
        // onStart runs every time the activity becomes visible, so the splash never stays on
        // screen. finishAffinity also removes the splash from the back stack.
        startActivity(Intent(this,MainActivity::class.java))
        finishAffinity()
    }

    override fun onDestroy() {
        // The splash leaves at once, so its GPS listener goes with it.
        gpslistener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        super.onDestroy()
    }


    private fun askforlocations() {
        val lm: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager


        // LocationManager.isLocationEnabled exists only from API 28, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            if (lm.isLocationEnabled()) {

                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS provider is enabled


                    try {
                        // A minimum time of 0 and a minimum distance of 0 ask for every fix the
                        // GPS provider produces. Without location permission this throws a
                        // SecurityException, which is caught below. onDestroy removes the listener.
                        lm.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            0,
                            0f,
                            object : LocationListener {
                                override fun onLocationChanged(location: Location) {
                                    try {
                                        lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                                    } catch (ex: Exception) {


                                    }
                                }
                            }.also { gpslistener = it })
                    } catch (x: Exception) {
                    }

                }
            }
        }

    }

}
