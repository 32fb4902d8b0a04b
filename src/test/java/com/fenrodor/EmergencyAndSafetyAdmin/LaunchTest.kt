/*
 * Starts whatever activity the package's launch intent names and checks that it shows the phone
 * field t1, so the test follows the manifest rather than a named class.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the host launches whatever the manifest names as launcher. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A sign-in left over from another test would send the login screen straight on to
     * Splashscreen.
     */
    @Before
    fun setUp() = resetBackend()

    @Test
    fun launcherIntentStartsLoginWithPhoneField() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.t1))
    }
}
