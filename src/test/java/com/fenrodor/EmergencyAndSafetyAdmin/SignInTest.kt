/*
 * Robolectric tests of the path into the app. They cover LoginActivity's permission request and
 * its hand-off of the typed number to manageotp, and code entry signing in and opening
 * Splashscreen. They also cover refusal of an empty code, skipping login when a user is already
 * signed in, Splashscreen's GPS updates ending with the screen, and logout. Sign-in runs against
 * in-memory Firebase Auth, where the uid is the phone number's letters and digits.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun setUp() = resetBackend()

    @Test
    fun loginAsksPermissionsToastsResultAndPassesNumberOn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val request = shadowOf(login).lastRequestedPermission
        // Grant results are matched to these permissions by index, so this order decides which
        // message follows.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE),
            request.requestedPermissions.toList())
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // Fine location denied with foreground service granted gives the capitalised message; the
        // reverse, at the next call, gives the lower-case one.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(denied, granted))
        assertEquals("Location Permission denied", ShadowToast.getTextOfLatestToast())
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, denied))
        assertEquals("location permission denied", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.t1).setText("5550001")
        login.findViewById<Button>(R.id.b1).performClick()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(manageotp::class.java.name, next.component!!.className)
        assertEquals("5550001", next.getStringExtra("mobile"))
    }

    @Test
    fun typedCodeSignsInAndOpensSplash() {
        // "+91 5550001" loses its plus sign and space, giving uid 915550001.
        val otp = signIn("+91 5550001")
        assertEquals("915550001", FirebaseAuth.getInstance().uid)
        assertEquals(Splashscreen::class.java.name, shadowOf(otp).nextStartedActivity.component!!.className)
        assertTrue(otp.isFinishing)
    }

    @Test
    fun emptyCodeIsRefused() {
        // Built without signIn, so no code is typed before the click.
        val otp = Robolectric.buildActivity(manageotp::class.java, Intent().putExtra("mobile", "5550001")).setup().get()
        idle()
        otp.findViewById<Button>(R.id.b2).performClick()
        idle()
        assertEquals("Blank Field can not be processed", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(otp).nextStartedActivity)
    }

    @Test
    fun signedInUserSkipsToSplash() {
        // The sign-in must come first so that LoginActivity finds a current user when it is
        // created.
        signIn("5550001")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(Splashscreen::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun splashAsksForGpsAndMovesOnToDashboard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(Splashscreen::class.java).setup()
        val splash = screen.get()
        val lm = splash.getSystemService(LocationManager::class.java)
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // Destroying the splash screen removes its GPS request.
        screen.destroy()
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun logoutSignsOutOpensLoginAndEndsProcess() {
        signIn("5550001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val previous = System.getSecurityManager()
        // Exiting the process would end the test run, so this manager turns the exit into a
        // SecurityException. checkPermission is emptied so that every other check passes, such as
        // restoring the manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { shadowOf(main).clickMenuItem(R.id.logout) }
        } finally {
            // Restored in finally so that later tests run without the throwing manager.
            System.setSecurityManager(previous)
        }
        // These are checked after the exit, so sign-out and the Login intent must happen before
        // the process would end.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
