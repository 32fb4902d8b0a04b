/*
 * Robolectric tests of the dashboard in MainActivity, run against the in-memory database and
 * sign-in. setUp seeds an admin and three users, signs in as the admin through manageotp and
 * starts MainActivity. openSheet clicks a dashboard card and returns the content of the dialog it
 * opens. rows binds every adapter position by hand and then idles the main looper, because
 * database reads answer only through posted tasks. Each test then checks texts, toasts or started
 * intents.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Auth and database keep their state for the whole process, so each test clears them
        // before seeding.
        resetBackend()
        // The key is the admin's phone digits, which is the uid that signIn produces, so the
        // profile list leaves this record out and shows only u1 to u3.
        putUser("5550001", "myname" to "Admin", "phone" to "5550001")
        // Each user drives one branch checked below: u1 has future dates, a picture and an
        // address; u2 has past dates and empty strings; u3 has no subscription fields at all.
        putUser("u1", "myname" to "Asha", "phone" to "5550101", "share" to "ON", "mypic" to "https://pics.example/asha.png",
            "myaddress" to "12 Hill Road", "realdate" to "2999-12-31", "subs" to "Yearly", "expirydate" to "29991231")
        putUser("u2", "myname" to "Bilal", "phone" to "5550102", "share" to "OFF", "mypic" to "",
            "myaddress" to "", "realdate" to "2000-01-01", "subs" to "Monthly", "expirydate" to "20000101")
        putUser("u3", "myname" to "Chen", "phone" to "5550103", "share" to "ON")
        signIn("5550001")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openSheet(card: Int): View {
        main.findViewById<CardView>(card).performClick()
        idle()
        // This is the newest dialog shown, so a second openSheet returns a fresh sheet with
        // freshly read values.
        return ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content)
    }

    /** Binds a row for each entry of the adapter the app set on the list, then lets the rows' reads answer. */
    private fun rows(sheet: View): List<View> {
        val list = sheet.findViewById<RecyclerView>(R.id.rv1)
        val adapter = list.adapter!!
        val rows = (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView }
        idle()
        return rows
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pricingSheetLoadsAndSavesPrices() {
        FirebaseDatabase.getInstance().reference.child("prices").updateChildren(mapOf("monthly" to "99", "yearly" to "999"))
        var sheet = openSheet(R.id.pricingplans)
        assertEquals("99", sheet.text(R.id.valuemonthly))
        assertEquals("999", sheet.text(R.id.valueyearly))
        sheet.findViewById<EditText>(R.id.valuemonthly).setText("120")
        sheet.findViewById<EditText>(R.id.valueyearly).setText("1200")
        sheet.findViewById<Button>(R.id.saveprice).performClick()
        idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        sheet = openSheet(R.id.pricingplans)
        assertEquals("120", sheet.text(R.id.valuemonthly))
        assertEquals("1200", sheet.text(R.id.valueyearly))
    }

    @Test
    fun profileSheetListsOtherUsersWithTheirSubscriptions() {
        val rows = rows(openSheet(R.id.profile))
        assertEquals(listOf("Asha", "Bilal", "Chen"), rows.map { it.text(R.id.namesof) })
        // The order is u1, u2, u3 because the database keeps children sorted by key.
        val (asha, bilal, chen) = rows
        assertEquals("5550101", asha.text(R.id.phoneof))
        assertEquals("SOS Mode ON", asha.text(R.id.sosstats))
        assertEquals(listOf("2999-12-31", "Yearly", "12 Hill Road"),
            listOf(asha.text(R.id.expiredate), asha.text(R.id.subtype), asha.text(R.id.address)))
        assertEquals(listOf("Expired", "Monthly-End", "No Address Provided"),
            listOf(bilal.text(R.id.expiredate), bilal.text(R.id.subtype), bilal.text(R.id.address)))
        assertEquals(listOf("Not Subscribed", "Not Subscribed"), listOf(chen.text(R.id.expiredate), chen.text(R.id.subtype)))

        asha.findViewById<View>(R.id.propic).performClick()
        val picture = shadowOf(main).nextStartedActivity
        // Asha's picture URL is opened with ACTION_VIEW; Bilal's empty mypic gives a toast instead
        // of an intent.
        assertEquals(Intent.ACTION_VIEW to "https://pics.example/asha.png", picture.action to picture.dataString)
        bilal.findViewById<View>(R.id.propic).performClick()
        assertEquals("Bilal didn't set and profile picture yet", ShadowToast.getTextOfLatestToast())
        chen.findViewById<View>(R.id.calloff).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:5550103", dial.action to dial.dataString)
    }

    @Test
    fun lateReadLeavesARecycledRowAlone() {
        val list = openSheet(R.id.profile).findViewById<RecyclerView>(R.id.rv1)
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, 0)
        // Rebinding the same holder to position 1 before position 0's read has answered mimics
        // recycling; the final name must be Bilal, not a late Asha.
        list.adapter!!.bindViewHolder(holder, 1)
        val looper = shadowOf(Looper.getMainLooper())
        // Runs posted tasks one at a time until a name appears, and also stops when the looper is
        // idle, so it cannot spin forever.
        while (holder.itemView.text(R.id.namesof).isEmpty() && !looper.isIdle) looper.runOneTask()
        assertEquals("Bilal", holder.itemView.text(R.id.namesof))
    }

    @Test
    fun searchListsOnlyTheExactPhone() {
        val sheet = openSheet(R.id.profile)
        sheet.findViewById<EditText>(R.id.searchbar).setText("5550102")
        sheet.findViewById<ImageView>(R.id.searchicon).performClick()
        idle()
        assertEquals(listOf("Bilal"), rows(sheet).map { it.text(R.id.namesof) })
        // A prefix shared by every phone matches nobody, because the search compares the whole
        // number.
        sheet.findViewById<EditText>(R.id.searchbar).setText("555010")
        sheet.findViewById<ImageView>(R.id.searchicon).performClick()
        idle()
        assertEquals(emptyList<String>(), rows(sheet).map { it.text(R.id.namesof) })
    }

    @Test
    fun findServicemenCardOpensTheMap() {
        main.findViewById<CardView>(R.id.findservicemen).performClick()
        assertEquals(findserviceman::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
