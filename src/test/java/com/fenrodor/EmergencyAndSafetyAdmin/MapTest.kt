/*
 * Robolectric tests of the findserviceman map screen. StreetGeocoder replaces the device geocoder
 * so that each marker title follows from its coordinates. The map is an in-memory GoogleMap whose
 * markers, camera and map type can be read back. setUp fixes the GPS last-known location at
 * 12.5,77.5, seeds the admin and three users, and signs in. openMap grants fine location, starts
 * the activity and idles, so the posted map-ready callback and the database reads have run.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** A device's geocoder: every point has an address line naming it. */
@Implements(Geocoder::class)
class StreetGeocoder {
    /**
     * Ignores max and always returns one address, so titles read like "Street 13.0,77.0".
     */
    @Implementation
    protected fun getFromLocation(lat: Double, lng: Double, max: Int) =
        listOf(Address(Locale.US).apply { setAddressLine(0, "Street $lat,$lng") })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreetGeocoder::class])
class MapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetBackend()
        fixAt(12.5, 77.5)
        putUser("5550001", "myname" to "Admin", "phone" to "5550001", "latitudes" to 12.5, "longitudes" to 77.5)
        // Only Asha both shares and has coordinates; Bilal has sharing OFF and Chen has no
        // coordinates, so neither gets a marker.
        putUser("u1", "myname" to "Asha", "phone" to "5550101", "share" to "ON", "latitudes" to "13.0", "longitudes" to "77.0")
        putUser("u2", "myname" to "Bilal", "phone" to "5550102", "share" to "OFF", "latitudes" to "14.0", "longitudes" to "78.0")
        putUser("u3", "myname" to "Chen", "phone" to "5550103", "share" to "ON")
        signIn("5550001")
    }

    private fun openMap(): findserviceman {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = Robolectric.buildActivity(findserviceman::class.java).setup().get()
        idle()
        return map
    }

    private fun titles(map: findserviceman) = map.gmap!!.markers.map { it.title }

    @Test
    fun mapReadyMarksDeviceAndSharingUsers() {
        val map = openMap()
        // The device's marker comes first, then sharing users; the admin's own record gets no user
        // marker.
        assertEquals(listOf("Me : Street 12.5,77.5", "User Asha : Street 13.0,77.0"), titles(map))
        assertEquals(LatLng(12.5, 77.5), map.gmap!!.cameraPosition!!.target)
        // markerall holds only the user markers, not the device's.
        assertEquals(LatLng(13.0, 77.0), map.markerall.single().position)
    }

    private fun fixAt(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })

    @Test
    fun myPlaceRedrawsThisDeviceAtTheNewFix() {
        val map = openMap()
        fixAt(12.6, 77.6)
        map.findViewById<FloatingActionButton>(R.id.myplace).performClick()
        idle()
        // The "Me" marker is gone, and a "My Device" marker at the new fix is appended after
        // Asha's.
        assertEquals(listOf("User Asha : Street 13.0,77.0", "My Device : Street 12.6,77.6"), titles(map))
        assertEquals(LatLng(12.6, 77.6), map.gmap!!.cameraPosition!!.target)
    }

    @Test
    fun allBeforeAnyFixDrawsUsersAndTheirSheet() {
        // With no last-known fix, no device marker is drawn at all.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val map = openMap()
        map.findViewById<FloatingActionButton>(R.id.faball).performClick()
        idle()
        assertEquals(listOf("User Asha : Street 13.0,77.0"), titles(map))
        map.gmap!!.tap(map.markerall.single())
        idle()
        assertEquals("victim Name: Asha", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.nameagent).text.toString())
    }

    @Test
    fun gpsUpdatesRunOnlyWhileTheMapIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(findserviceman::class.java).setup()
        // A lambda, so each call re-reads the current requests.
        val requests = { shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size }
        assertEquals(1, requests())
        // Stopping the screen removes the GPS request, and resuming adds it again.
        screen.pause().stop()
        assertEquals(0, requests())
        screen.restart().start().resume()
        assertEquals(1, requests())
    }

    @Test
    fun allRedrawsUsersFromTheDatabase() {
        val map = openMap()
        // Dana is written after the map opened, so only a fresh database read can show her.
        putUser("u4", "myname" to "Dana", "phone" to "5550104", "share" to "ON", "latitudes" to "15.0", "longitudes" to "79.0")
        map.findViewById<FloatingActionButton>(R.id.faball).performClick()
        idle()
        assertEquals(listOf("Me : Street 12.5,77.5", "User Asha : Street 13.0,77.0", "User Dana : Street 15.0,79.0"), titles(map))
    }

    @Test
    fun tappingAUserShowsTheSheetAndCalls() {
        val map = openMap()
        map.gmap!!.tap(map.markerall.single())
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("victim Name: Asha", sheet.findViewById<TextView>(R.id.nameagent).text.toString())
        // The place text reuses the geocoded address of the tapped marker's point.
        assertEquals("User activate SOS Mode and his Location: Street 13.0,77.0", sheet.findViewById<TextView>(R.id.placename).text.toString())
        assertEquals("5550101", sheet.findViewById<EditText>(R.id.phonenumber).text.toString())
        sheet.findViewById<Button>(R.id.callagent).performClick()
        val dial = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:5550101", dial.action to dial.dataString)
    }

    @Test
    fun menuSetsMapType() {
        val map = openMap()
        val types = mapOf(R.id.hybrid_map to GoogleMap.MAP_TYPE_HYBRID, R.id.satellite_map to GoogleMap.MAP_TYPE_SATELLITE,
            R.id.terrain_map to GoogleMap.MAP_TYPE_TERRAIN, R.id.normal_map to GoogleMap.MAP_TYPE_NORMAL)
        for ((item, type) in types) {
            shadowOf(map).clickMenuItem(item)
            assertEquals(type, map.gmap!!.mapType)
        }
    }

    @Test
    fun deniedLocationToastsAndDrawsNothing() {
        val map = Robolectric.buildActivity(findserviceman::class.java).setup().get()
        idle()
        val request = shadowOf(map).lastRequestedPermission
        // No permission was granted, so the activity asked for one; the test answers it as denied.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Failed to get the current position. Refresh Please", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), titles(map))
    }
}
